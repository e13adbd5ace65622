package com.dj.djmhome.ui.user.bean;

/**
 * Body of ldm/api/updateEmpInfo: nickname, sex ("0" man, "1" woman) and birthday "Y-M-D".
 */
public class UpdateUserInfoPostString {
    private String nickName;
    private String sex;
    private String birthday;

    public UpdateUserInfoPostString(String nickName, String sex, String birthday) {
        this.nickName = nickName;
        this.sex = sex;
        this.birthday = birthday;
    }
}
