package com.dj.djmhome.ui.login.bean;

/**
 * Reply of ldm/api/updateEmpInfo (profile change): {"code", "msg"}; code "0" on success, "-1001" for a bad token.
 */
public class GetUserInfoBean extends GetVerifyCodeBean {
}
