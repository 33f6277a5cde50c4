/*
 * Sends a blocking GET or POST and returns the response body as one string, or null on any
 * exception. Both public methods funnel into HttpGo, which sets timeouts, writes the body if one
 * is present, reads the reply and disconnects in finally.
 */
package com.sellerio.request.requestUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Value in milliseconds, used for both the connect and the read timeout. It is read on every
     * call, so a change applies to later requests.
     */
    public static int TIMEOUT = 10*1000;

    public static String HttpGetGo(String sendUrl){
        return HttpGo(sendUrl,"GET",null);
    }

    public static String HttpPostGo(String urlString,String json){
        return HttpGo(urlString,"POST",json);
    }

    private static String HttpGo(String urlString,String method,String body) {
        String ret;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(method);   //请求方式
            urlConnection.setDoOutput(body != null); //是否输出参数 (a GET with output would be sent as POST)
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);//禁止缓存
            urlConnection.setConnectTimeout(TIMEOUT); //连接超时
            urlConnection.setReadTimeout(TIMEOUT); //读取超时
            if (body != null) {
                // The body is sent as default-charset bytes. No Content-Type header is set here.
                urlConnection.getOutputStream().write(body.getBytes());
                urlConnection.getOutputStream().flush();
                urlConnection.getOutputStream().close();
            }
            // For an error status such as 404 or 500, HttpURLConnection throws here, so the method
            // returns null.
            InputStream in = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer temp = new StringBuffer();
            // readLine strips line terminators, so a multi-line response is returned joined with
            // no newlines.
            while ((line = bufferedReader.readLine()) != null) {
                temp.append(line);
            }
            bufferedReader.close();
            String ecod = urlConnection.getContentEncoding();
            if (ecod == null) {
                ret = temp.toString();
            } else {
                ret = new String(temp.toString().getBytes(), ecod);
            }
        }catch (Exception e) {
            // A malformed URL, a timeout, an error status or an unknown charset all end up here.
            // Callers must therefore check for null.
            ret = null;
        }finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return ret;
    }
}
