/*
 * Resets a forgotten password by SMS check. Tapping the captcha button makes a random four-digit
 * code, remembers its time and target number, and sends it by SMS on a background thread, with the
 * Handler updating the button afterwards. Confirming checks the typed code, its five-minute age,
 * the new password length and that the number still matches the one the code was sent to. Only
 * then does ResetPassWordHttpGet send the reset request, and the activity closes on success.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bcloud.msg.http.HttpSender;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

import java.io.IOException;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPwdActivity extends Activity implements View.OnClickListener {

    private EditText phone, captcha, newPwd;
    private Button get_captcha;
    /**
     * resetNum, yzm and yzmTime record the number, code and time of the latest request; each new
     * request overwrites all three, so earlier codes stop working.
     */
    private String resetNum;
    /**
     * Starts at -1 with yzmTime 0, so before any request the age check fails even if "-1" is
     * typed.
     */
    private int yzm = -1;
    private long yzmTime;
    private GetPwdActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pwd);
        this.context = this;
        App.getInstance().addActivity(this);
        SystemBarUtils.initSystemBar(context, R.color.title_bg);
        initView();
    }

    // 初始化控件
    private void initView() {
        phone = (EditText) findViewById(R.id.phone);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        captcha = (EditText) findViewById(R.id.captcha);
        newPwd = (EditText) findViewById(R.id.newPwd);
        Button bt_ok = (Button) findViewById(R.id.bt_ok);
        get_captcha = (Button) findViewById(R.id.get_captcha);
        bt_ok.setOnClickListener(this);
        get_captcha.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        String phoneNum = phone.getText().toString();
        String Password = newPwd.getText().toString();
        switch (v.getId()) {
            case R.id.iv_back://返回上一页
                finish();
                break;
            case R.id.get_captcha:
                // nextInt(9000) gives 0 to 8999, so the code always has four digits, from 1000 to
                // 9999. The code and its time are stored even if the number check below fails.
                yzm = new SecureRandom().nextInt(9000) + 1000;//设置验证码的生成和规则
                yzmTime = System.currentTimeMillis();
                String num = phone.getText().toString();
                resetNum = num;
                // A number is accepted only if it has 11 characters and starts with "1".
                if (num != null && num.length() == 11 && num.startsWith("1")) {
                    get_captcha.setText("获取中...");
                    String mobiles = num;
                    String content = "亲爱的净享用户您好，您的4位验证码是" + yzm + "，5分钟内有效。[净享]";
                    String product = null;
                    String extno = null;
                    // The SMS call runs off the main thread; it reports back only through the
                    // Handler, with 1 for sent and 2 for failure.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String returnString = HttpSender.batchSend(
                                        "http://222.73.117.158/msg/",
                                        "YOUR_SMS_ACCOUNT",
                                        "YOUR_SMS_PASSWORD",
                                        mobiles,
                                        content,
                                        true, product, extno);
                                System.out.println(returnString);
                                Message msg = Message.obtain();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }.start();
                } else {
                    Toast.makeText(context, "请输入正确的手机号码",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_ok:

                if (phoneNum != null) {
                    // The code must equal the last generated value as text and be less than 300000
                    // ms (5 × 60 × 1000) old.
                    if (((yzm + "").equals(captcha.getText().toString().trim()))
                            && System.currentTimeMillis() - yzmTime < 5 * 60 * 1000) {
                        if (newPwd == null || newPwd.getText().length() < 6) {
                            Toast.makeText(context, "请输入长度至少为6位的新密码",
                                    Toast.LENGTH_SHORT).show();
                            newPwd.requestFocus();
                        } else {
                            // Rejects a reset for a number other than the one the code was sent
                            // to; both values are URL-encoded before going into the query.
                            if (resetNum.equals(phoneNum)) {
                                new ResetPassWordHttpGet()
                                        .execute(HttpUri.Uri
                                                + "/resetPassword.action"
                                                + "?userPhone=" + Uri.encode(phoneNum)
                                                + "&userPwd=" + Uri.encode(Password));
                            } else {
                                Toast.makeText(context, "账号不匹配",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(context, "验证码不正确",
                                Toast.LENGTH_SHORT).show();
                        captcha.requestFocus();
                    }
                } else {
                    Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT)
                            .show();
                    phone.requestFocus();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The Handler is created with the activity on the main thread, so the sending thread can
     * change the button text through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    get_captcha.setText("获取成功");

                    break;
                case 2:
                    get_captcha.setText("获取验证码");
                    Toast.makeText(context, "验证码发送失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().removeActivity(this);
    }

    class ResetPassWordHttpGet extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // Returns the body only on HTTP 200 and null otherwise, so a non-200 reply is reported
            // the same way as a network failure.
            HttpGet httpRequest = new HttpGet(params[0].toString());
            String strResult = null;
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    strResult = EntityUtils.toString(httpResponse.getEntity());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The client is shut down whether the request succeeds or throws, because a new
                // client is made for every request.
                httpClient.getConnectionManager().shutdown();
            }

            return strResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null) {
                JSONTokener jsonParser = new JSONTokener(result.toString());
                JSONObject js;
                try {
                    js = (JSONObject) jsonParser.nextValue();
                    System.out.println(js.toString());
                    // Without a "success" key, or when it is anything but "true", the server's
                    // message is shown; a missing "message" then throws and is only logged.
                    if (js.has("success")) {
                        if (js.getString("success").equals("true")) {
                            Toast.makeText(context, "修改成功",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(context, js.getString("message"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, js.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "网络异常,请检查网络", Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }
}
