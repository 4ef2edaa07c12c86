/*
 * Handles an enrollment request whose RegisterForm arrives in the "registerForm" extra. For the
 * cloud host it goes straight to startRegister. For other hosts, GetCertVerifyLevelThread reports
 * back through onCertVerifyResult, which either reports a hostname failure, has
 * InstallRootCertThread install the root certificate and report through onInstallResult, or calls
 * startRegister. startRegister looks up the enroll method and opens the matching enrollment
 * screen. The form is held in a field shared by these callbacks, so each new intent replaces it.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByAdActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByEkActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.enterprise.util.StringUtil;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.LogHolder;
import com.pelsavio.tmmssuite.util.SSLUtil;

public class SMSRegService extends IntentService implements GetCertVerifyLevelThread.CertVerifyListener, InstallRootCertThread.InstallListener {
    RegisterForm registerForm;

    public SMSRegService(){
        super("SMSRegService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            // A missing extra only logs an error, and nothing further runs.
            registerForm = (RegisterForm) intent.getSerializableExtra("registerForm");
            if(registerForm == null) {                
                LogHolder.getLogger().error("registerForm is null!");
            }else{
                String enrollUrl=registerForm.getServerUrl();
                //The cloud server skips the certificate checks
                if(!"cloud.mdm.example".equalsIgnoreCase(registerForm.getServerHost()))
                {
                    // Starts the certificate lookup on a separate thread and returns; the flow
                    // continues in onCertVerifyResult.
                    GetCertVerifyLevelThread getCertLevelThread=new GetCertVerifyLevelThread(SMSRegService.this,enrollUrl,this);
                    getCertLevelThread.start();
                }
                else
                {
                    startRegister();
                }
            }
        }
    }

    private void startRegister() {
        LogHolder.getLogger().info("startRegister enter.");
        int method;

        // FLAG_ACTIVITY_NEW_TASK is needed because the activities are started from a service
        // rather than from an activity.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        //The cloud server uses method 0 without looking up the enroll method
        if("cloud.mdm.example".equalsIgnoreCase(registerForm.getServerHost()))
        {
        	method = 0;
        }
        else
        {
        	method = Register.getEnrollMethod(SMSRegService.this, registerForm.getServerUrl());
        }
        LogHolder.getLogger().info("method is " + method);
        // A value of -1 only logs, 0 leads to the enroll-key or EULA screen, 1 opens the Active
        // Directory screen, and any other value starts nothing.
        switch (method) {
            case -1:
                LogHolder.getLogger().error("Register failed because unknown enroll method.");
                break;

            case 0:
                // Without an enroll key, the user is sent to EnrollByEkActivity to enter one; with
                // a key, the EULA view opens with RegisterFromSmsSender set.
                if (StringUtil.isEmpty(registerForm.getEnrollKey())) {
                    intent.setClass(SMSRegService.this, EnrollByEkActivity.class);
                    intent.putExtra("registerForm", registerForm);
                    startActivity(intent);
                }else{
                    intent.putExtra("registerForm", registerForm);
                    intent.putExtra("RegisterFromSmsSender", true);
                    intent.setClass(SMSRegService.this, TmmsEulaWebView.class);
                    startActivity(intent);
                }

                break;
            
            case 1: // enroll by Active Directory
                intent.setClass(SMSRegService.this, EnrollByAdActivity.class);
                intent.putExtra("registerForm", registerForm);
                startActivity(intent);
                break;
                
            default:
                break;
        }        
    }

    @Override
    public void onInstallResult(final int result)
    {
        if (result == 0)
        {// asks the server for its enroll method: network I/O stays on this worker thread
            startRegister();
            return;
        }
        // A nonzero result only shows a toast, which is posted to the main looper so it is shown
        // from a looper thread whatever thread delivers the result.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run() {
                Toast.makeText(SMSRegService.this, getString(R.string.install_cert_fail), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCertVerifyResult(int certVerifyLevel, String certContent)
    {

        // The hostname check takes precedence: when it has failed, a toast is shown and enrollment
        // stops, whatever the certificate level.
        if (SSLUtil.isHostnameVerifyFailed(this))
        {
            LogHolder.getLogger().info("hostname verify fail!");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                public void run() {
                    Toast.makeText(SMSRegService.this, getString(R.string.hostname_verify_fail), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if((1 == certVerifyLevel) && (1 == SSLUtil.getCertInstallMode(this)))
        {//both levels are 1: install and verify the root certificate
            LogHolder.getLogger().info("need to install and verify cert.");
            // certContent is used only here, as the certificate to install; enrollment resumes in
            // onInstallResult.
            new InstallRootCertThread(SMSRegService.this,certContent,this).start();
        }
        else
        {//do not need to install cert.
            LogHolder.getLogger().info("do not need to install cert.");
            startRegister();
        }

    }

}
