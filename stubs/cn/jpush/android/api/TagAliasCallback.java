// Stand-in for the JPush Android client, which no reachable registry serves (see README).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
