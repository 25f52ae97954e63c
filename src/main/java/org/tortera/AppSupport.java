/*
 * Holds helpers shared by the app's screens. They load classes and Fragments by name, build URLs,
 * fill labels from JSON, report errors with a sound and a dialog, copy query values into intents,
 * convert dp and set margins, and pick external storage locations. getMapLabel relies on getLbId
 * to learn each target view's widget kind inside a container whose type comes from a suffix of its
 * id name. erorrHandle combines convertClass, errorNotification and showDialog. The view lookups
 * cast the Context to Activity, so those methods need an Activity.
 */
package org.tortera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Has no fields, so any instance behaves the same as any other.
 */
public class AppSupport {

    /**
     * Anything after "?" is dropped before the class lookup, so "org.tortera.X?tab=2" loads
     * "org.tortera.X". The class needs an accessible no-arg constructor. Lookup and instantiation
     * failures return null; other exceptions propagate.
     */
    public Fragment convertFragment(String fragClass) {
        Fragment fragment = null;
        try {
            if (fragClass.contains("?")) {
                fragment = (Fragment) Class.forName(fragClass.substring(0, fragClass.indexOf("?"))).newInstance();
            } else {
                fragment = (Fragment) Class.forName(fragClass).newInstance();
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Joins the package and the simple name with a dot; for example, "org.tortera" and
     * "MainActivity" load org.tortera.MainActivity. A missing class prints its trace and returns
     * null.
     */
    public static Class<?> convertClass(String packageName, String className) {
        Class<?> userClass = null;
        try {
            userClass = Class.forName(packageName + "." + className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return userClass;
    }

    /**
     * Keeps the scheme, host and optional port of url and replaces everything after them with
     * contextPath. The host stops at the first ':', '/' or '^'.
     */
    public static String splitUsingRegex(String url, String contextPath) {

        String regex = "(https?://)([^:^/]*)(:\\d*)?(.*)?";
        Matcher matcher = Pattern.compile(regex).matcher(url);

        matcher.find();

        String protocol = matcher.group(1);
        String host = matcher.group(2);
        String port = matcher.group(3);
        protocol = protocol == null ? "" : protocol;
        host = host == null ? "" : host;
        port = port == null ? "" : port;
        // A null contextPath leaves just the origin.
        contextPath = contextPath == null ? "" : contextPath;
        return protocol + host + port + contextPath;
    }

    /**
     * Appends with "&" when url already has a query, otherwise with "?". params should be
     * "key=value" with no leading separator and is not encoded.
     */
    public static String urlFormat(String url, String params) {
        if (url.contains("?")) {
            return url + "&" + params;
        } else {
            return url + "?" + params;
        }
    }

    /**
     * params is a flat JSON array that alternates a view-id name and its text, such as
     * ["lblName","Name","btnOk","OK"], so the loop steps by two. Text is set only when getLbId
     * reports Button, EditText or TextView; an empty result skips the pair. If that happens on the
     * last element of an odd-length array, get(i + 1) throws JSONException.
     */
    public void getMapLabel(String params, Context context, String layoutId, Resources res, String packageName) throws JSONException {
        JSONArray jsonArray = new JSONArray(params);
        if (jsonArray.length() > 0) {

            for (int i = 0; i < jsonArray.length(); i = i + 2) {
                int identifier = res.getIdentifier((String) (jsonArray.get(i)), "id", packageName);
                String lbId = getLbId(layoutId, context, res, packageName, identifier);
                switch (lbId) {
                    case "Button":
                        Button button = ((Activity) context).findViewById(res.getIdentifier((String) (jsonArray.get(i)), "id", packageName));
                        button.setText((String) jsonArray.get(i + 1));
                        break;
                    case "EditText":
                        EditText editText = ((Activity) context).findViewById(res.getIdentifier((String) (jsonArray.get(i)), "id", packageName));
                        editText.setText((String) jsonArray.get(i + 1));
                        break;
                    case "TextView":
                        TextView textView = ((Activity) context).findViewById(res.getIdentifier((String) (jsonArray.get(i)), "id", packageName));
                        textView.setText((String) jsonArray.get(i + 1));
                        break;
                }
            }

        }
    }

    /**
     * Picks the container type from a substring of layoutId, checked in the order _T, _R, _L. For
     * example, "form_T" is searched as a TableLayout made of rows, and the other two as flat
     * layouts. Only direct children, or cells of direct rows, are examined. The first child with a
     * matching id decides the result; no match or no suffix returns "".
     */
    public String getLbId(String layoutId, Context context, Resources res, String packageName, int id) {
        String lbId = "";
        if (layoutId.contains("_T")) {
            TableLayout tableLayout = ((Activity) context).findViewById(res.getIdentifier(layoutId, "id", packageName));
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                // Each row is fetched again through the Activity by its own id before its cells
                // are scanned.
                TableRow tableRow = ((Activity) context).findViewById(tableLayout.getChildAt(i).getId());
                for (int j = 0; j < tableRow.getChildCount(); j++) {
                    if (tableRow.getChildAt(j).getId() == id) {
                        // The widget kind comes from a substring of the runtime class name, tested
                        // in the order TextView, EditText, Button; a name containing none of them
                        // yields "".
                        if (tableRow.getChildAt(j).getClass().getName().contains("TextView")) {
                            lbId = "TextView";
                        } else if (tableRow.getChildAt(j).getClass().getName().contains("EditText")) {
                            lbId = "EditText";
                        } else if (tableRow.getChildAt(j).getClass().getName().contains("Button")) {
                            lbId = "Button";
                        } else {
                            lbId = "";
                        }
                        return lbId;
                    }
                }
            }
        } else if (layoutId.contains("_R")) {
            RelativeLayout relativeLayout = ((Activity) context).findViewById(res.getIdentifier(layoutId, "id", packageName));
            for (int j = 0; j < relativeLayout.getChildCount(); j++) {
                if (relativeLayout.getChildAt(j).getId() == id) {
                    if (relativeLayout.getChildAt(j).getClass().getName().contains("TextView")) {
                        lbId = "TextView";
                    } else if (relativeLayout.getChildAt(j).getClass().getName().contains("EditText")) {
                        lbId = "EditText";
                    } else if (relativeLayout.getChildAt(j).getClass().getName().contains("Button")) {
                        lbId = "Button";
                    } else {
                        lbId = "";
                    }
                    return lbId;
                }
            }
        } else if (layoutId.contains("_L")) {
            LinearLayout linearLayout = ((Activity) context).findViewById(res.getIdentifier(layoutId, "id", packageName));
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                if (linearLayout.getChildAt(j).getId() == id) {
                    if (linearLayout.getChildAt(j).getClass().getName().contains("TextView")) {
                        lbId = "TextView";
                    } else if (linearLayout.getChildAt(j).getClass().getName().contains("EditText")) {
                        lbId = "EditText";
                    } else if (linearLayout.getChildAt(j).getClass().getName().contains("Button")) {
                        lbId = "Button";
                    } else {
                        lbId = "";
                    }
                    return lbId;
                }
            }
        }
        return "";
    }

    public void showDialog(Context context, String response) {
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(response);
        // The only button dismisses the dialog and runs nothing else.
        alertDialog.setPositiveButton("ok", (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    /**
     * Falls back to the default alarm sound when no notification sound is set. Any failure is
     * printed and swallowed, so erorrHandle still goes on to show its dialog.
     */
    public void errorNotification(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            if (r != null) r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A titleV of "signin" restarts the app's MainActivity and passes the URL, context path and
     * session flag. Otherwise a non-empty alertError plays the sound and then shows the message.
     * When neither holds, nothing happens. titleV and, on the second path, alertError must be
     * non-null.
     */
    public void erorrHandle(String appOrgUrl, String contextPath, String titleV, String invalidateSess, String alertError, Context context) {
        if (titleV.equals("signin")) {
            Intent intent = new Intent(context, convertClass(context.getPackageName(), "MainActivity"));
            // CLEAR_TOP removes activities above an existing MainActivity; NEW_TASK lets the start
            // succeed from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appOrgUrl", appOrgUrl);
            intent.putExtra("invalidateSess", invalidateSess);
            intent.putExtra("contextPath", contextPath);
            context.startActivity(intent);
        } else if (!alertError.equals("")) {
            errorNotification(context);
            showDialog(context, alertError);
        }
    }

    public void addSessIntentValue(Intent intent, String url, Uri uri) {
        String SCREENTYPE = AppStrFn.replaceNull(uri.getQueryParameter("screenType"));
        String orgUrl = AppStrFn.replaceNull(uri.getQueryParameter("orgUrl"));
        String contextPath = AppStrFn.replaceNull(uri.getQueryParameter("contextPath"));
        String orgdbVisible = AppStrFn.replaceNull(uri.getQueryParameter("orgdbVisible"));
        String reportVisible = AppStrFn.replaceNull(uri.getQueryParameter("reportVisible"));

        intent.putExtra("orgUrl", orgUrl);
        intent.putExtra("contextPath", splitUsingRegex(url, contextPath));
        intent.putExtra("screenType", SCREENTYPE);
        intent.putExtra("orgdbVisible", orgdbVisible);
        intent.putExtra("reportVisible", reportVisible);
    }

    public int setTextViewPaddingDP(int size, Resources res) {
        // The cast truncates; for example, 5 dp at density 1.5 is 7.5 and gives 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, res.getDisplayMetrics());
    }

    /**
     * Parameters come as left, right, top, bottom and are reordered for setMargins, which takes
     * left, top, right, bottom. The view's layout params must already be MarginLayoutParams, or
     * the cast throws.
     */
    public static void setMargin(View v, int startToLeft, int endToRight, int topToTop, int bottomToBottom) {

        ViewGroup.MarginLayoutParams alingParam = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        alingParam.setMargins(startToLeft, topToTop, endToRight, bottomToBottom);
        v.setLayoutParams(alingParam);
    }


    /**
     * Checks three cases in priority order. A type that AppStrFn.isNull rejects as null selects a
     * folder named by the app_name string under the public Downloads directory. Otherwise a
     * filePath selects that path inside the app's external files directory, and any existing file
     * there is deleted first. Otherwise the result is the external files directory itself. Missing
     * directories are created in the first and last cases, and the mkdirs results are ignored.
     */
    public static File downloadFolder(Context context, String type, String filePath) {
        File storagePath = null;
        if (!AppStrFn.isNull(type)) {
            String appName = context.getResources().getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
            storagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + appName + "/");
            if (!storagePath.isDirectory()) {
                storagePath.mkdirs();
            }
        } else if (!AppStrFn.isNull(filePath)) {
            storagePath = new File(context.getExternalFilesDir(null), filePath);
            if (storagePath.exists()) {
                storagePath.delete();
            }
        } else {
            storagePath = new File(context.getExternalFilesDir(null) + "");
            if (!storagePath.isDirectory()) {
                storagePath.mkdirs();
            }
        }
        return storagePath;
    }

    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";

        // Passing "ex" as type always selects the Downloads/app_name folder. The name is "img_",
        // the local time as yyyyMMdd_HHmmss, an underscore, the unique part that createTempFile
        // adds, then ".jpg".
        return File.createTempFile(imageFileName, ".jpg", downloadFolder(context, "ex", null));
    }

}
