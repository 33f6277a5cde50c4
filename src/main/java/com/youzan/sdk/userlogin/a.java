package com.youzan.sdk.userlogin;

import android.content.Context;

import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;

public final class a {

   /**
    * 注销
    *
    * @param context
    */
   public static void a(Context context) {
       com.youzan.sdk.a.c.a(context);
       com.youzan.sdk.a.c.a();
       c.a.a().a_4 = null;
   }

   /**
    * 登录
    *
    * @param user
    * @param callback
    */
   public static void a(final Context context,
                               final YouzanUser user, final OnRegister callback) {
       if (null != user) {
           b request =
                   new b()
                           .url("https://wap.koudaitong.com/v2/buyer/kdtunion/index.json")
                           .put("user_id", user.getUserId())
                           .put("user_name", user.getUserName())
                           .put("telephone", user.getTelephone())
                           .put("avatar", user.getAvatar())
                           .put("gender", user.getGender())
                           .put("nick_name", user.getNickName())
                           .put("customer_type", user.getCustomerType());
           request.post(new a$1(callback, context, user));
       }
   }

   private static void b(final Context context,
                                    final YouzanUser user, final OnRegister callback) {
       if (null != user) {
           b request =
                   new b().url("https://wap.koudaitong.com/v2/buyer/kdtunion/index.json").put("user_id", user.getUserId()).put("user_name", user.getUserName()).put("telephone", user.getTelephone()).put("avatar", user.getAvatar()).put("gender", user.getGender()).put("nick_name", user.getNickName()).put("customer_type", user.getCustomerType());
           request.post(new a$1(callback, context, user));
       }
   }
   
}
