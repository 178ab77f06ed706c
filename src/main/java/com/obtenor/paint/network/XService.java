package com.obtenor.paint.network;

import com.obtenor.paint.gson.ApkVersionInfo;
import com.obtenor.paint.gson.CheckInfo;
import com.obtenor.paint.gson.RegisterInfo;
import com.obtenor.paint.gson.SignInfo;

import fg.a_2;
import fg.f_2;
import fg.o_2;
import fg.s_2;
import fg.t_2;
import fg.w_2;
import fg.x_2;

import qa.e_2;

import yd.c0_2;
import yd.e0_2;

public interface XService {

    @f_2("/v1/cdkey/")
    e_2<RegisterInfo> register(@t_2("code") String code, @t_2("mac") String mac, @t_2("magic") String magic);

    @f_2("/v1/apk/{package}")
    e_2<ApkVersionInfo> versionInfo(@s_2("package") String packageName);

    @f_2("/v1/apk/{package}")
    e_2<ApkVersionInfo> versionInfo(@s_2("package") String packageName, @t_2("flag") String flag);

    @f_2("/v1/check/")
    e_2<CheckInfo> checkSigned(@t_2("mac") String mac);

    @f_2("/v1/gv_check/")
    e_2<CheckInfo> gvCheckSigned(@t_2("mac") String key);

    @f_2("/v1/sign/")
    e_2<SignInfo> signInfo(@t_2("code") String code, @t_2("mac") String mac);

    @f_2("/v1/check_sign/")
    e_2<SignInfo> checkAndSignInfo(@t_2("code") String code, @t_2("mac") String mac, @t_2("mac2") String mac2);

    @w_2
    @f_2
    e_2<e0_2> downloadApk(@x_2 String fileUrl);

    @o_2("/v1/note")
    e_2<e0_2> uploadNote(@a_2 c0_2 file);


    @f_2("/v1/office_so")
    e_2<ApkVersionInfo> officeSo();

    @f_2("/v1/kt")
    e_2<ApkVersionInfo> hwkt();

    @f_2("/v1/huawei")
    e_2<String> huaweiSplash();

    @f_2("/v1/touchnotes")
    e_2<e0_2> getTouchNotesUrl();

}
