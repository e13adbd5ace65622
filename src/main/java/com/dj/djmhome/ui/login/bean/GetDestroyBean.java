package com.dj.djmhome.ui.login.bean;

/**
 * Reply of ldm/api/emp/destroy (account deletion): {"code", "msg"}; code "0" on success, "-1001" for a bad token.
 */
public class GetDestroyBean extends GetVerifyCodeBean {
}
