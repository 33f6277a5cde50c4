/*
 * Login and logout helpers for the SDK user. Login posts the user's fields to a fixed endpoint
 * through the b request builder, and SignInQuery handles the reply. On success it treats the reply
 * as a cookie string, syncs it into the WebView cookie store, sets c.a.a().a_4 to the user and
 * calls onSuccess. On failure it logs and forwards the error. Logout sets that same field back to
 * null.
 */
package com.youzan.sdk.userlogin;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.youzan.sdk.YouzanLog;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnQuery;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

public final class a {

   /**
    * 注销
    *
    * @param context
    */
   public static void a(Context context) {
       com.youzan.sdk.a.c.a(context);
       com.youzan.sdk.a.c.a();
       // This reverses the assignment made in signedIn.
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
       // With a null user nothing is posted and the callback is never called.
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
           request.post(new SignInQuery(callback, context, user));
       }
   }

   private static void b(final Context context,
                                    final YouzanUser user, final OnRegister callback) {
       if (null != user) {
           // Builds the same request as the public login method.
           b request =
                   new b().url("https://wap.koudaitong.com/v2/buyer/kdtunion/index.json").put("user_id", user.getUserId()).put("user_name", user.getUserName()).put("telephone", user.getTelephone()).put("avatar", user.getAvatar()).put("gender", user.getGender()).put("nick_name", user.getNickName()).put("customer_type", user.getCustomerType());
           request.post(new SignInQuery(callback, context, user));
       }
   }

   private static final class SignInQuery implements OnQuery {

       private OnRegister callback;

       private Context context;

       private YouzanUser user;

       public SignInQuery(final OnRegister callback, final Context context, final YouzanUser user) {
           this.callback = callback;
           this.context = context;
           this.user = user;
       }

       @Override
       public final void onSuccess(final Object response) {
           // The response must be a String; any other type fails the cast.
           signedIn((String) response);
       }

       @Override
       public final void onFailed(final QueryError err) {
           YouzanLog.e(err.getMsg());
           // The error is logged whether or not a callback was given.
           if (null != callback) {
               callback.onFailed(err);
           }
       }

       // 同步登录 cookie 后保存当前用户并回调
       private void signedIn(final String cookieInfo) {
           // An empty cookie string is only logged, and login still completes below.
           if (!TextUtils.isEmpty(cookieInfo)) {
               try {
                   // createInstance must come before CookieSyncManager.getInstance. Any throwable
                   // from cookie sync is swallowed so that login still completes.
                   CookieSyncManager.createInstance(context);
                   CookieManager instance = CookieManager.getInstance();
                   instance.setAcceptCookie(true);
                   instance.setCookie("http://koudaitong.com",
                           cookieInfo);
                   CookieSyncManager.getInstance().sync();
                   YouzanLog.e("cookie sync info success");
               } catch (Throwable t) {
               }
           } else {
               YouzanLog.e("cookie stream is null");
           }

           // The user is stored before the callback, so onSuccess code sees it set.
           c.a.a().a_4 = user;
           if (null != callback) {
               callback.onSuccess();
           }
       }
   }
}
