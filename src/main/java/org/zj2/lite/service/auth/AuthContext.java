/*
 * Keeps the current user's id and name for each thread: mock stores them and the getters read them
 * back. Each getter returns null on a thread where mock never ran.
 */
package org.zj2.lite.service.auth;

/**
 * 当前线程的用户
 */
public class AuthContext {
    private static final ThreadLocal<String[]> USER = new ThreadLocal<>();

    public static void mock(String userId, String userName) {
        USER.set(new String[] {userId, userName});
    }

    public static String currentUserId() {
        String[] user = USER.get();
        return user == null ? null : user[0];
    }

    public static String currentUsername() {
        String[] user = USER.get();
        return user == null ? null : user[1];
    }
}
