/*
 * Stand-in for the Samsung Knox SDK (see README): the per-account-type lists of accounts a container
 * user may or may not add, kept in memory.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAccountPolicy {
    private static final String[] SUPPORTED_TYPES = {"com.google", "com.android.email", "com.android.exchange"};
    /**
     * Each new object starts with no lists, while Knox keeps them on the device across policy
     * objects.
     */
    private final Map<String, List<String>> blackLists = new HashMap<String, List<String>>();
    private final Map<String, List<String>> whiteLists = new HashMap<String, List<String>>();

    public String[] getSupportedAccountTypes() {
        return SUPPORTED_TYPES.clone();
    }

    public boolean clearAccountsFromAdditionBlackList(String type) {
        blackLists.remove(type);
        return true;
    }

    public boolean clearAccountsFromAdditionWhiteList(String type) {
        whiteLists.remove(type);
        return true;
    }

    public boolean addAccountsToAdditionBlackList(String type, List<String> accounts) {
        return add(blackLists, type, accounts);
    }

    public boolean addAccountsToAdditionWhiteList(String type, List<String> accounts) {
        return add(whiteLists, type, accounts);
    }

    private static boolean add(Map<String, List<String>> lists, String type, List<String> accounts) {
        if (!lists.containsKey(type)) {
            lists.put(type, new ArrayList<String>());
        }
        return lists.get(type).addAll(accounts);
    }
}
