/*
 * Sends SOAP requests to a two-factor web service and returns each reply as a string. Every method
 * follows the same path: build a SoapObject in TwoFANamespace with the admin login, password and
 * company code, wrap it in a SOAP 1.1 envelope, post it through a transport from
 * MyHttpTransportSE, and turn the response into text. The methods share static state in
 * Settings.UserInfo.Notification, reading Type, DeviceID, JPushDeviceID and Language to choose the
 * device token and channel. The BindUserDevice methods also write that state, along with
 * SharedPreferences, when they generate a new device ID. Most methods retry once after an
 * SSLException through retryAfterSSL, while getAttentionList, getAttentionDetail and
 * setUserApproval do not.
 */
package com.talderix.android.apps.authenticator.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.talderix.android.apps.authenticator.AuthenticatorActivity;
import com.talderix.android.apps.authenticator.Common.Constant;
import com.talderix.android.apps.authenticator.Common.Settings;
import com.talderix.android.apps.authenticator.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Every field is static and there are no instance fields, so any instance behaves the same; the
 * instance methods differ from the static ones only in how they are called.
 */
public class WebServiceFunction  {

    /**
     * Each SOAPAction header is this namespace followed directly by the method name, so the
     * namespace must end with the separator the service expects.
     */
    private static String TwoFANamespace = "http://twofa.service.example/";
    // The system property twofa.service.url points the app at another service, such as the
    // stand-in on this machine.
    private static String webService_2FA_uri = System.getProperty("twofa.service.url",
            "https://twofa.service.example/webservice/twofa.asmx");
    /**
     * These two values are sent as the UserLogin and Password properties in every request built in
     * this class.
     */
    private static String AdminUser = "YOUR_ADMIN_USER";
    private static String AdminPW = "YOUR_ADMIN_PASSWORD";
    /**
     * Sent as the CompanyCode property in every request except the five-argument BindUserDevice,
     * whose parameter of the same name hides this field.
     */
    private static String CompanyCode = "ES";
    /**
     * Passed as the timeout to every transport obtained from MyHttpTransportSE.
     */
    final static int TimeOut = 30000;
    /**
     * Only checkVersion compares against this, using the text String.valueOf gives for the
     * response; a match means the service returned nothing usable, reported as "DC".
     */
    final static String WebServiceEmpty = "anyType{}";
    /**
     * Only checkVersion sends this value; the four-argument unbindUserNotification has a parameter
     * named Channel that hides it, and SetUserNotificationByKey sends Constant.Channel instead.
     */
    final static String Channel = "11";
    // wait time before retrying after an SSL exception
    static final int ExceptionWaitTime = 500;
    // Set while a call on this thread is the retry after an SSL exception. A retry that fails the
    // same way returns its failure instead of retrying again.
    private static final ThreadLocal<Boolean> RetryingAfterSSL = ThreadLocal.withInitial(() -> false);

    // Makes the one retry after an SSL exception and returns its result.
    private static String retryAfterSSL(Supplier<String> retry) {
        // The retry runs on the same thread as the failed call, so the nested call sees true here
        // and, if it hits another SSLException, falls through to its ordinary failure value rather
        // than recursing again.
        RetryingAfterSSL.set(true);
        try {
            // Example: the first call fails with SSLException while the flag is false, so it
            // sleeps 500 ms and comes here; the nested call fails the same way, sees true, and
            // returns its failure value, such as "" for BindUserDevice, which is then returned to
            // the original caller.
            return retry.get();
        } finally {
            // Resetting in finally clears the flag even if the retry throws, so a later call on
            // this thread gets its own retry.
            RetryingAfterSSL.set(false);
        }
    }

    /**
     * Binds an account code and device to the service and returns the reply text, or "" when a
     * non-SSL exception occurs. When DeviceID is blank, it first creates, stores and publishes a
     * new ID, and that ID is the one sent.
     */
    public static String BindUserDevice(Context context,
                                        String Accode, String DeviceID, String enteredKey) {

        // Only when this check reports DeviceID as blank is a new ID made. A non-blank DeviceID is
        // sent unchanged, and no settings or preferences are written.
        if (Utilities.isNullOrEmptyOrWhitespace(DeviceID)) {
            // generate a random string as userID
            String rand = UUID.randomUUID().toString();
            byte[] userName;
            if (!Utilities.isNullOrEmptyOrWhitespace(rand))
                userName = rand.getBytes(StandardCharsets.UTF_8);
            else
                // use device ID as ID if UUID is not work (may be null or send error)
                userName = android.provider.Settings.Secure.getString(
                        context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
                        .getBytes(StandardCharsets.UTF_8);

            // A UUID string is 36 characters, so its 36 UTF-8 bytes encode to 48 Base64 characters
            // plus the line break Base64.DEFAULT appends. With the four-character prefix, the ID
            // is longer than the 30-character threshold tested below.
            DeviceID = "PSHK"
                    + Base64.encodeToString(userName, Base64.DEFAULT);
            Log.d("deviceId", DeviceID);
            // Storing the ID before the request means the ID is kept even if the SOAP call then
            // fails.
            storeRegistrationId(context, DeviceID);

            // finally combine Channel and DeviceID as User Notification Data
            Settings.UserInfo.Notification.DeviceID = DeviceID;
            // Setting Type here means the channel read below comes from this constant for a newly
            // generated ID, instead of from the length test.
            Settings.UserInfo.Notification.Type = Constant.str_Channel;
        }

        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "BindUserDevice";
        // Used as the SOAPAction header; it must match the operation name the service publishes
        // under this namespace.
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        // Stays "" when a non-SSL exception is caught, which is what callers receive on failure.
        String res = "";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("Accode", Accode);
        Request.addProperty("DeviceId", DeviceID);
        Request.addProperty("EnteredKey", enteredKey);
        Request.addProperty("CompanyCode", CompanyCode);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);

        // don't send an empty channel to the server, derive it from the device ID length
        String channel = Settings.UserInfo.Notification.Type;
        // Type is read before the try block, so this comparison happens outside the exception
        // handling. Example: with Type empty, a 53-character generated ID is longer than 30 and
        // takes str_Channel, while a 20-character ID takes str_JPushChannel.
        if (channel.equals(""))
        {
            if (DeviceID.length()>30)
                channel = Constant.str_Channel;
            else
                channel = Constant.str_JPushChannel;
        }
        // The derived channel is sent, but Settings.UserInfo.Notification.Type is not updated with
        // it.
        Request.addProperty("channel", channel);


        // The log prints Settings Type, which may still be empty even though a derived channel was
        // sent.
        Log.d("BindUserDevice in", Accode + "," + DeviceID
                + "," + CompanyCode + ", " + Settings.UserInfo.Notification.Type);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // The dotNet flag makes ksoap2 serialize properties in the namespace-qualified form that
        // ASP.NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {

           // The UTF-8 declaration is set before call so it is written at the head of the request
           // body.
           androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // Result is typed Object, so String.valueOf turns a null response into the text "null"
            // instead of throwing.
            Object result = envelope.getResponse();
            Log.d("BindUserDevice", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Only SSLException on a first attempt is retried; any other exception, or an SSL
            // failure during the retry, returns res as "".
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","BindUserDevice");
                try {
                    // An interrupt during the wait is caught and printed, and the retry still goes
                    // ahead; Thread.sleep clears the thread's interrupt status when it throws.
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The one retry passes the DeviceID that was just filled in, so it reuses the
                // stored ID instead of generating and storing a second one. It waits
                // ExceptionWaitTime (500 ms) first, and its result is returned. Other exceptions
                // leave res as "".
                String storedDeviceID = DeviceID;
                return retryAfterSSL(() -> BindUserDevice(context, Accode, storedDeviceID, enteredKey));
            }
        }
        return res;
    }


    /**
     * Works like the four-argument BindUserDevice, but it sends the caller's company code in place
     * of the static one, and its SSL retry passes that code along.
     */
    public static String BindUserDevice(Context context,
                                        String Accode, String DeviceID, String CompanyCode, String enteredKey) {

        // As in the four-argument version, a blank DeviceID gets a new prefixed Base64 UUID, which
        // is stored through storeRegistrationId and copied into the notification settings before
        // it is sent.
        if (Utilities.isNullOrEmptyOrWhitespace(DeviceID)) {
            // generate a random string as userID
            String rand = UUID.randomUUID().toString();
            byte[] userName;
            if (!Utilities.isNullOrEmptyOrWhitespace(rand))
                userName = rand.getBytes(StandardCharsets.UTF_8);
            else
                // use device ID as ID if UUID is not work (may be null or send error)
                userName = android.provider.Settings.Secure.getString(
                        context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
                        .getBytes(StandardCharsets.UTF_8);

            DeviceID = "PSHK"
                    + Base64.encodeToString(userName, Base64.DEFAULT);
            Log.d("deviceId", DeviceID);
            storeRegistrationId(context, DeviceID);

            // finally combine Channel and DeviceID as User Notification Data
            Settings.UserInfo.Notification.DeviceID = DeviceID;
            Settings.UserInfo.Notification.Type = Constant.str_Channel;
        }

        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "BindUserDevice";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("Accode", Accode);
        Request.addProperty("DeviceId", DeviceID);
        Request.addProperty("EnteredKey", enteredKey);
        // This is the CompanyCode parameter, not the static field, because the parameter hides the
        // field inside this method.
        Request.addProperty("CompanyCode", CompanyCode);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);

        // don't send an empty channel to the server, derive it from the device ID length
        String channel = Settings.UserInfo.Notification.Type;
        // Example: when Type is empty, an ID longer than 30 characters selects str_Channel and a
        // shorter one selects str_JPushChannel, the same rule as the other overload.
        if (channel.equals(""))
        {
            if (DeviceID.length()>30)
                channel = Constant.str_Channel;
            else
                channel = Constant.str_JPushChannel;
        }
        Request.addProperty("channel", channel);


        Log.d("BindUserDevice in", Accode + "," + DeviceID
                + "," + CompanyCode + ", " + Settings.UserInfo.Notification.Type);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {

            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("BindUserDevice", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","BindUserDevice");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // DeviceID may have been reassigned above, so it is not effectively final; this
                // copy lets the lambda capture the ID that was just generated and stored, and the
                // retry does not make a second one.
                String storedDeviceID = DeviceID;
                // Because storedDeviceID is non-blank after generation, the retry skips the
                // generation block and sends the same ID.
                return retryAfterSSL(() -> BindUserDevice(context, Accode, storedDeviceID, CompanyCode, enteredKey));
            }
        }
        return res;
    }

    /**
     * checkVersion returns "DC" for an empty reply or any non-SSL failure, "Y" when the reply
     * starts with "True", and "N" otherwise. An SSLException retries once after ExceptionWaitTime
     * and returns the retry's result.
     */
    static public String checkVersion(Context context,
                                      String versionCode) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "checkVersion";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        // Here the lowercase channel property carries the static Channel value, independent of the
        // notification settings.
        Request.addProperty("channel", Channel);
        Request.addProperty("versionNo", versionCode);
        Request.addProperty("CompanyCode", CompanyCode);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("check version:", String.valueOf(result));

            // Example: the reply "True;x" splits to "True", giving "Y". Lowercase "true", an empty
            // string (split gives [""]), or "null" from a null response all give "N". Only an
            // exact "anyType{}" gives "DC".
            if (String.valueOf(result).equals(WebServiceEmpty))
                return "DC";
            else if (String.valueOf(result).split(";")[0].equals("True"))
                return "Y";
            else
                return "N";

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","checkVersion");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The retry's own "Y", "N" or "DC" is returned unchanged.
                return retryAfterSSL(() -> checkVersion(context, versionCode));
            }
            // Any non-SSL exception, or an SSL failure during the retry, is reported as "DC", the
            // same as an empty reply.
            return "DC";
        }

    }


    /**
     * Fetches the notification setup for the current device token and returns the reply text. On
     * failure it returns "F", unlike the "" used by the set and unbind methods.
     */
    public String GetUserNotification(Context context) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "getUserNotification";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        // Example: if Type equals str_JPushChannel, the JPushDeviceID is sent as the token; for
        // any other Type, including str_Channel, the stored DeviceID is sent. Type must be
        // non-null here, because equals is called on it.
        String DeviceToken = Settings.UserInfo.Notification.Type
                .equals(Constant.str_JPushChannel) ? Settings.UserInfo.Notification.JPushDeviceID
                : Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        // The channel sent is the same Type that chose the token, so the token and the channel
        // stay paired.
        Request.addProperty("Channel", Settings.UserInfo.Notification.Type);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("GetUserNotification", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","GetUserNotification");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return retryAfterSSL(() -> GetUserNotification(context));
            }
            // This is reached on non-SSL exceptions and on an SSL failure during the retry.
            res = "F";
        }
        return res;
    }

    /**
     * Sends the function settings and bind check for the current device to setUserNotification,
     * with the language taken from the notification settings, and returns the reply text or "" on
     * failure.
     */
    public String SetUserNotification(Context context,
                                      String FunctionSettings, String BindCheck) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "setUserNotification";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        String DeviceToken = Settings.UserInfo.Notification.Type
                .equals(Constant.str_JPushChannel) ? Settings.UserInfo.Notification.JPushDeviceID
                : Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        Request.addProperty("Channel", Settings.UserInfo.Notification.Type);
        Request.addProperty("Lang",
                Settings.UserInfo.Notification.Language);
        Request.addProperty("FuncSetting", FunctionSettings);
        // BindCheck is passed through as given; the unbind methods use this same operation with
        // "-1".
        Request.addProperty("BindCheck", BindCheck);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("setUserNotification", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","setUserNotification");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return retryAfterSSL(() -> SetUserNotification(context, FunctionSettings, BindCheck));
            }
            // The reply text is replaced by "" on any failure, so callers cannot tell a failed
            // call from an empty reply.
            res = "";
        }
        return res;
    }

    // same as above, with explicit account code and language
    public String SetUserNotification(Context context,
                                      String FunctionSettings, String BindCheck, String Accode,
                                      String Lang) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "setUserNotification";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        String DeviceToken = Settings.UserInfo.Notification.Type
                .equals(Constant.str_JPushChannel) ? Settings.UserInfo.Notification.JPushDeviceID
                : Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        Request.addProperty("Channel", Settings.UserInfo.Notification.Type);
        // Unlike the three-argument overload, the language comes from the caller and an Accode
        // property is added; the token and channel are still chosen from the notification
        // settings.
        Request.addProperty("Lang", Lang);
        Request.addProperty("FuncSetting", FunctionSettings);
        Request.addProperty("BindCheck", BindCheck);
        Request.addProperty("Accode", Accode);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("setUserNotification", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","setUserNotification");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return retryAfterSSL(() -> SetUserNotification(context, FunctionSettings, BindCheck, Accode, Lang));
            }
            res = "";
        }
        return res;
    }

    /**
     * Calls UpdateUserDevicesByBindingKey with the given key and the current device token. The
     * reply content is ignored: "1" means the call and getResponse completed, and "0" means they
     * failed.
     */
    public String SetUserNotificationByKey(Context context, String Key) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "UpdateUserDevicesByBindingKey";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "0";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        Request.addProperty("BindedKey", Key);
        String DeviceToken = Settings.UserInfo.Notification.Type
                .equals(Constant.str_JPushChannel) ? Settings.UserInfo.Notification.JPushDeviceID
                : Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        // The channel here is Constant.Channel, not Type, while the token above is still chosen by
        // Type, so the two can come from different sources.
        Request.addProperty("Channel", Constant.Channel);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE.getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("SetUserNotiByKey", String.valueOf(result));
            // Any response, including an empty or negative one, yields "1".
            res = "1";
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","SetUserNotiByKey");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return retryAfterSSL(() -> SetUserNotificationByKey(context, Key));
            }
            // Non-SSL exceptions, and an SSL failure during the retry, give "0"; this is also
            // res's starting value.
            res = "0";
        }
        return res;
    }

    /**
     * Unbinds by sending setUserNotification with BindCheck "-1". Whatever Type is, it always uses
     * the stored DeviceID and str_Channel, so a token stored only as JPushDeviceID is not targeted
     * here.
     */
    public String unbindUserNotification(Context context, String FunctionSettings) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "setUserNotification";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        String DeviceToken = Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        Request.addProperty("Channel", Constant.str_Channel);
        Request.addProperty("Lang", Settings.UserInfo.Notification.Language);
        Request.addProperty("FuncSetting", FunctionSettings);
        // The value "-1" is what sets this request apart from SetUserNotification, which sends the
        // caller's BindCheck.
        Request.addProperty("BindCheck", "-1");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("unbindUserNotification", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","unbindUserNotification");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return retryAfterSSL(() -> unbindUserNotification(context, FunctionSettings));
            }
            res = "";
        }
        return res;
    }

    // unbind with an explicit channel and device ID
    public String unbindUserNotification(Context context,
                                         String FunctionSettings, String Channel, String DeviceID) {
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "setUserNotification";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        // The caller chooses both the token and the channel, so this overload can unbind a device
        // other than the one in the notification settings; the Channel parameter hides the static
        // field of the same name.
        String DeviceToken = DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        Request.addProperty("Channel", Channel);
        Request.addProperty("Lang", Settings.UserInfo.Notification.Language);
        Request.addProperty("FuncSetting", FunctionSettings);
        Request.addProperty("BindCheck", "-1");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("unbindUserNotification", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SSLException && !RetryingAfterSSL.get())
            {
                Log.d("SSLException","unbindUserNotification");
                try {
                    Thread.sleep(ExceptionWaitTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return retryAfterSSL(() -> unbindUserNotification(context, FunctionSettings, Channel, DeviceID));
            }

            res = "";
        }
        return res;
    }

    /********************************************
     * Function for push message handling
     ********************************************/
    // get attention list
    public String getAttentionList(Context context, String OTP) {
        // Has no SSL retry; every exception, SSLException included, returns "".
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "getAttentionList";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("CompanyCode", CompanyCode);
        String DeviceToken = Settings.UserInfo.Notification.Type
                .equals(Constant.str_JPushChannel) ? Settings.UserInfo.Notification.JPushDeviceID
                : Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        // The OTP is sent with the device token and channel, which are chosen from Type in the
        // same way as in GetUserNotification.
        Request.addProperty("OTP", OTP);
        Request.addProperty("Channel", Settings.UserInfo.Notification.Type);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("getAttentionList", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty result here cannot be told apart from a service reply that is itself empty.
            res = "";
        }
        return res;
    }

    // get attention detail
    public String getAttentionDetail(Context context, String attentionID) {
        // Fetches one attention entry by its ID for the current device token; like
        // getAttentionList, it does not retry and returns "" on any exception.
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "getAttentionDetail";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        // attentionID is added before the device token and channel, and the company code comes
        // last; other requests add CompanyCode earlier.
        Request.addProperty("attentionID", attentionID);
        String DeviceToken = Settings.UserInfo.Notification.Type
                .equals(Constant.str_JPushChannel) ? Settings.UserInfo.Notification.JPushDeviceID
                : Settings.UserInfo.Notification.DeviceID;
        Request.addProperty("DeviceToken", DeviceToken);
        Request.addProperty("Channel", Settings.UserInfo.Notification.Type);
        Request.addProperty("CompanyCode", CompanyCode);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("getAttentionDetail", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            res = "";
        }
        return res;
    }

    // set user approval
    public String setUserApproval(Context context, String accode,
                                  String sessionId, String userResponse) {
        // Sends the user's response for an approval session, identified by account code and
        // session ID, and returns the reply text. It does not retry after an SSLException.
        String NAMESPACE = TwoFANamespace;
        String METHOD_NAME = "SetUserApproval";
        String SOAP_ACTION = TwoFANamespace + METHOD_NAME;
        String URL = webService_2FA_uri;
        String res = "";

        // No device token or channel is sent, so this request does not depend on the notification
        // settings.
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UserLogin", AdminUser);
        Request.addProperty("Password", AdminPW);
        Request.addProperty("Accode", accode);
        Request.addProperty("SessionID", sessionId);
        Request.addProperty("CompanyCode", CompanyCode);
        Request.addProperty("UserResponse", userResponse);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = MyHttpTransportSE
                .getHttpTransportSE(context, URL, TimeOut);
        try {
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object result = envelope.getResponse();
            Log.d("setUserApproval", String.valueOf(result));
            res = String.valueOf(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception, SSLException included, ends here with "".
            res = "";
        }
        return res;
    }


    // Store the registration id in Sharedfiles for later use
    private static void storeRegistrationId(Context context, String deviceToken) {
        // Writes the device ID to the private preferences file under registration_id, and mirrors
        // it into AuthenticatorActivity.Device.DeviceID for use in memory.
        final SharedPreferences prefs = context.getSharedPreferences(
                "CQPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", deviceToken);

        // saved_reg_id records the current value of IsDeviceIDSaved as it stands; this method does
        // not change that flag.
        editor.putBoolean("saved_reg_id", AuthenticatorActivity.Device.IsDeviceIDSaved);
        // The in-memory ID is updated before commit, so it holds the new ID even if the write to
        // disk does not succeed.
        AuthenticatorActivity.Device.DeviceID = deviceToken;
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        editor.commit();
    }

}
