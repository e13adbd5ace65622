package com.dj.djmhome.ui.login.bean;

/**
 * Reply of ldm/api/emp/register, in the login reply's shape: {"code", "msg", "token", "data": user};
 * code "0" registered and logged in.
 */
public class RegistBean extends LoginBean {
}
