/*
 * Sends codes to a SOAP web service on background threads and reacts to the access check it
 * returns. getCode wraps a CheckAccess JSON request in a SOAP 1.1 envelope, posts it, and hands
 * the reply to pocess, which parses it with Gson into JavaBean. An access of 0 is stored in shared
 * preferences and, if no dialog exists yet, raises a non-cancelable dialog; its button re-runs
 * getCode with the last code and starts a two-second timer that either shows the dialog again or
 * dismisses it. setCode posts a DeviceSum request and only logs the reply.
 */
package solrorix.com.wifi.WebService;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import solrorix.com.wifi.hemadynamometer.R;

public class WebserviceUtils {

    /**
     * Two-second countdown started by the dialog button; when it finishes, errorCode decides
     * whether the dialog comes back.
     */
    private MyTimeUtils timer;

    /**
     * Last access value seen by pocess, "0" when access is refused; read by the timer's onFinish.
     */
    private String errorCode;

    /**
     * Dialog created by showMyDialog; pocess shows a new one only while this is still null, and
     * dismisses it on a non-zero access.
     */
    private AlertDialog dialog;

    public WebserviceUtils(Context context) {
        // 2000 ms total with 1000 ms ticks; ticks do nothing and only onFinish acts.
        timer = new MyTimeUtils(2000, 1000, context);

        // Preferences file "info", where pocess records a refused access under StringKey.
        sp = context.getSharedPreferences("info", Context.MODE_PRIVATE);
    }

    public SharedPreferences sp;
    /**
     * Code from the latest getCode call, reused when the dialog button retries the check.
     */
    private String mCode;

    /**
     * Namespace, method name and SOAP action must match the service definition; soapAction is
     * nameSpace followed by methodName.
     */
    private String nameSpace = "http://appsum.org/";
    private String methodName = "AppSumApi";
    private String endPoint = "http://appsum.example/WebService.asmx";
    private String soapAction = "http://appsum.org/AppSumApi";

    /**
     * Returns at once; the request runs on a new thread, so pocess is called from that worker
     * thread and must post any UI work to the main thread.
     */
    @SuppressLint("NewApi")
    public void getCode(final Context context, final String code) {
        mCode = code;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SoapObject rpc = new SoapObject(nameSpace, methodName);
                    // The code is inserted as is; for code 1234 the payload is
                    // {action:CheckAccess,params:{code:1234}}.
                    String json = "{action:CheckAccess,params:{code:" + code + "}}";

                    rpc.addProperty("appsumjson", json);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.bodyOut = rpc;
                    // Set so ksoap2 serialises the parameter in the form an ASP.NET .asmx service
                    // expects.
                    envelope.dotNet = true;

                    HttpTransportSE ht = new HttpTransportSE(endPoint);
                    ht.call(soapAction, envelope);

                    if (envelope.getResponse() != null) {
                        // The first property of the response body holds the JSON string that
                        // pocess parses.
                        String result = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
                        pocess(result, context);
                        Log.e("info", result);
                    } else {
                        System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\u043f\ufffd\ufffd\ufffd\ufffd\ufffd");
                    }
                } catch (Exception e) {
                    // Network, SOAP and parsing failures land here, including exceptions thrown
                    // inside pocess, and are only printed.
                    System.out.println("\ufffd\ucce3\ufffd\ufffd333\ufffd\ufffd\u052d\ufffd\ufffd:" + e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Posts a DeviceSum report carrying code, device id, type and model on a new thread; the reply
     * is logged and nothing else reads it.
     */
    @SuppressLint("NewApi")
    public void setCode(final Context context, final String id, final String code, final String type,
                        final String modle) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SoapObject rpc = new SoapObject(nameSpace, methodName);
                    String json = "{action:DeviceSum,params:{code:" + code + ",device:" + id + ",type:" + type + ",model:" + modle + "}}";

                    rpc.addProperty("appsumjson", json);
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.bodyOut = rpc;
                    envelope.dotNet = true;

                    HttpTransportSE ht = new HttpTransportSE(endPoint);
                    ht.call(soapAction, envelope);

                    if (envelope.getResponse() != null) {
                        String result = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
                        Log.e("info", result);
                    } else {
                        System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\u043f\ufffd\ufffd\ufffd\ufffd\ufffd");
                    }
                } catch (Exception e) {
                    System.out.println("\ufffd\ucce3\ufffd\ufffd222\ufffd\ufffd\u052d\ufffd\ufffd:" + e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Runs on getCode's worker thread. params.access must be an integer string; a non-numeric
     * value throws NumberFormatException, which getCode's catch handles.
     */
    public void pocess(String result, final Context context) {
        Gson gson = new Gson();

        JavaBean mBean = gson.fromJson(result, JavaBean.class);
        String access = mBean.getParams().getAccess();

        // Access 0 means refused: record it and show the blocking dialog. Any other value, for
        // example 1, is kept in errorCode and closes an open dialog.
        if (Integer.parseInt(access) == 0) {
            errorCode = "0";

            //存储错误码
            SharedPreferences.Editor edit = sp.edit();
            // Persists the refusal under StringKey so it survives past this object.
            edit.putString("StringKey", "0");
            edit.apply();

            // Checked before posting to the UI thread, so a dialog that is already shown is not
            // stacked again; context must be an Activity for the cast.
            if (dialog == null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMyDialog(context);
                        Log.e("info", "show\ufffd\u053b\ufffd\ufffd\ufffd");
                    }
                });

            }
        } else {
            // Non-zero access is copied as is, so onFinish sees something other than "0".
            errorCode = access;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Builds the alert layout into a dialog that back and outside touches cannot close; only
     * pocess or the timer dismiss it.
     */
    public void showMyDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.alert, null);
        builder.setView(view);
        builder.setCancelable(false);
        Button bt = (Button) view.findViewById(R.id.bt_closeLight);
        // show returns the dialog, which is kept so pocess and the timer can dismiss it later.
        dialog = builder.show();
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry: resend the last code, then after two seconds onFinish reads whatever
                // errorCode the reply has set by then.
                getCode(context, mCode);
                timer.start();
            }
        });
    }


    /**
     * Countdown bound to the dialog's context so onFinish can rebuild the dialog.
     */
    private class MyTimeUtils extends CountDownTimer {

        private Context context;

        public MyTimeUtils(long millisInFuture, long countDownInterval, Context context) {
            super(millisInFuture, countDownInterval);
            this.context = context;
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // "0" here means a fresh refusal, or no reply within the two seconds; either way the
            // old dialog is replaced by a new one.
            if (errorCode.equals("0")) {
                dialog.dismiss();
                showMyDialog(context);
            } else {
                dialog.dismiss();
            }

        }
    }
}
