package com.pelsavio.tmmssuite.util;

import android.support.v4.content.FileProvider;

/**
 * The app's FileProvider (authority com.pelsavio.tmmssuite.util.GenericFileProvider); it hands the
 * downloaded product APK to the installer. Its paths are in res/xml/generic_file_paths.xml.
 */
public class GenericFileProvider extends FileProvider {
}
