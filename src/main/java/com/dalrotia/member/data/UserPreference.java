/*
 * Stores the member's profile strings (name, phone, email, session id, integral) in one private
 * SharedPreferences file, with a static setter and getter per key. Every setter opens the file,
 * writes one key and commits it. Every getter reads the same file, so a value set through any
 * Context of the app is seen by later reads. Getters return an empty string for a key never set,
 * except the email getter.
 */
package com.dalrotia.member.data;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreference {

  /**
   * Name of the preferences file used by every method here; changing it would orphan values
   * already saved under the old name.
   */
  private static final String USER_MESSAGE = "user_message";
  
  public static final String USERINTEGRAL = "user_integral";
  
  public static final String USER_NAME = "username";
  
  public static final String PHONE_NUMBER = "phonenumber";
  
  public static final String EMAIL = "email";
  
  public static final String SESSIONID = "sessionid";
  
  /**
   * 设置USER_NAME
   */
  public static final void setUsername(Context c ,String username) {
    SharedPreferences sp = c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(USER_NAME, username);
    // commit() writes synchronously before returning, so a getter called right afterwards sees the
    // new value.
    editor.commit();
  }
  
  /**
   * 获得USER_NAME
   */
  public static final String getUsername(Context c) {
    SharedPreferences sp =  c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    return sp.getString(USER_NAME, "");
  }
  
  /**
   * 设置PHONE_NUMBER
   */
  public static final void setPhoneNumber(Context c ,String phonenumber) {
    SharedPreferences sp = c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(PHONE_NUMBER, phonenumber);
    editor.commit();
  }
  
  /**
   * 获得PHONE_NUMBER
   */
  public static final String getPhoneNumber(Context c) {
    SharedPreferences sp =  c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    return sp.getString(PHONE_NUMBER, "");
  }
  
  /**
   * 设置EMAIL
   */
  public static final void setEmail(Context c ,String email) {
    SharedPreferences sp = c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(EMAIL, email);
    editor.commit();
  }
  
  /**
   * 获得EMAIL
   */
  public static final String getEmail(Context c) {
    SharedPreferences sp =  c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    // Unlike the other getters, an unset email yields a single space, not an empty string;
    // LoginedMainActivity therefore shows a blank space instead of taking its empty-string branch.
    return sp.getString(EMAIL, " ");
  }
  
  /**
   * 设置SESSIONID
   */
  public static final void setSessionId(Context c ,String session) {
    SharedPreferences sp = c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(SESSIONID, session);
    editor.commit();
  }
  
  /**
   * 获得SESSIONID
   */
  public static final String getSessionId(Context c) {
    SharedPreferences sp =  c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    return sp.getString(SESSIONID, "");
  }
  
  /**
   * 设置用户积分
   */
  public static final void setUserIntegral(Context c ,String userIntegral) {
    SharedPreferences sp = c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(USERINTEGRAL, userIntegral);
    editor.commit();
  }
  
  /**
   * 获得用户积分
   */
  public static final String getUserIntegral(Context c) {
    SharedPreferences sp =  c.getSharedPreferences(USER_MESSAGE, Context.MODE_PRIVATE);
    return sp.getString(USERINTEGRAL, "");
  }
}
