package com.obtenor.paint.network;

import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.gson.user.WXTokenResult;

import fg.f_2;
import fg.t_2;

import qa.e_2;

public interface WxService {

    @f_2("https://api.weixin.qq.com/cgi-bin/ticket/getticket")
    e_2<WXTicketResult> getWxTicket(@t_2("access_token") String code, @t_2("type") int mac);

    @f_2("https://api.weixin.qq.com/cgi-bin/token")
    e_2<WXTokenResult> getWxToken(@t_2("grant_type") String phone, @t_2("appid") String appid, @t_2("secret") String secret);
}
