package com.dalrotia.member.data;

/** Constants. */
public class Constants {
  /** ypid. */
  public static final String YPID_EXTRA = "ypid";

  /** password. */
  public static final String PASSWORD_EXTRA = "password";

  /** email. */
  public static final String EMAIL_EXTRA = "email";

  /** phonenumber. */
  public static final String PHONE_NUMBER_EXTRA = "phonenumber";

  /** username. */
  public static final String USERNAME_EXTRA = "username";
}
