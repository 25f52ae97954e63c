/*
 * Shows a chart passed in through intent extras and lets the user share it. onCreate either
 * decodes an inline base64 image into chartImageView or builds a small HTML page that loads a
 * remote PNG in a WebView. It then styles the header according to screenType and wires the
 * buttons. Sharing writes chartBitmap to a file in the download folder, or queues a
 * DownloadManager request into that same file, and then opens a share chooser. For a queued
 * download, shareWhenDownloaded holds the chooser back until the download finishes.
 */
package org.tortera;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChartActivity extends AppCompatActivity {

    TouchImageView chartImageView;
    /**
     * Set only in the inline-image branch of onCreate; the share handler compresses this same
     * bitmap to a file.
     */
    Bitmap chartBitmap;
    byte[] decodedBytes;
    ImageButton previousButton;
    ImageButton shareButton;
    TextView textView;
    LinearLayout imagelinear;
    WebView mWebView;
    /**
     * Joined as contextPath + "/" + ImageUrl to form the remote image URL used by the WebView
     * page, the download and the share filename.
     */
    private String ImageUrl;
    String contextPath = null;
    private String dbCharts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Extras are read without null checks, and equals is later called on screenType, dbCharts
        // and chartType, so the caller must supply all three.
        Bundle bundle = getIntent().getExtras();

        ImageUrl = bundle.getString("ImageUrl");
        String chartUrl = bundle.getString("chartUrl");
        final String screenType = bundle.getString("screenType");
        final String projectTitle = bundle.getString("projectTitle");
        String chartType = bundle.getString("chartType");
        contextPath = bundle.getString("contextFullPath");
        dbCharts = bundle.getString("dbCharts");
        // The theme is set before setContentView so that it applies to the inflated layout.
        if (screenType.equals("WEB")) {
            this.setTheme(getResources().getIdentifier("WebAppTheme", "style", this.getPackageName()));
        }

        // The layout, ids, drawables, colors and dimens are all resolved by name at runtime with
        // getIdentifier rather than through R constants.
        setContentView(getResources().getIdentifier("chart_image", "layout", getPackageName()));

        findViewsById();

        if (dbCharts.equals("GC") && (chartType.equals("LINE") || chartType.equals("BAR") || chartType.equals("SBAR") || chartType.equals("3DBAR") || chartType.equals("PIE") || chartType.equals("3DPIE") || chartType.equals("MPIE"))) {
            mWebView.setVisibility(View.GONE);
            chartImageView.setVisibility(View.VISIBLE);

            // chartUrl is expected to be a data URL such as "data:image/png;base64,AAAA", so
            // element 1 after splitting on commas is the base64 payload; a value without a comma
            // throws ArrayIndexOutOfBoundsException.
            decodedBytes = Base64.decode(chartUrl.split(",")[1], Base64.DEFAULT);
            chartBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            chartImageView.setImageBitmap(chartBitmap);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            chartImageView.setVisibility(View.GONE);

            WebSettings mWebSettings = mWebView.getSettings();
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient());

            mWebSettings.setSupportMultipleWindows(true);
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mWebSettings.setUserAgentString(mWebView.getSettings().getUserAgentString() + "/Chirix");
            mWebView.getSettings().setBuiltInZoomControls(true);


            mWebView.setBackgroundColor(Color.TRANSPARENT);
            // The page centers the image and uses max-width and max-height of 100% to scale it
            // down to fit the view.
            String pngURL = contextPath+"/"+ImageUrl;
            String html = "<html><body bgcolor=\"white\">"+
                    "    <table width=\"100%\" height=\"100%\">" +
                    "        <tr>" +
                    "            <td align=\"center\" valign=\"center\">" +
                    "                <img style='max-width:100%; max-height: 100%;' src=\""+pngURL+"\">" +
                    "            </td>" +
                    "        </tr>" +
                    "    </table>" +
                    "</body></html>";

            // With a null base URL, pngURL must be absolute for the img tag to load.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            // This replaces the WebViewClient set earlier, so links the page opens load in this
            // same WebView.
            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }
            });

        }


        // WEB and PRODUCT both get a taller header with padding and a bold title; WEB also
        // replaces the colors and the icons set in findViewsById.
        if (screenType.equals("WEB") || screenType.equals("PRODUCT")) {
            final ViewGroup.LayoutParams layoutParams = imagelinear.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(getResources().getIdentifier("web_imageview_height", "dimen", getPackageName()));
            imagelinear.setLayoutParams(layoutParams);

            // Converts 13dp to pixels for the screen density; at density 2.0 it gives 26px.
            int allPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());

            imagelinear.setPadding(0, allPadding, 0, allPadding);

            textView.setText(projectTitle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
            textView.setTypeface(null, Typeface.BOLD);

            if (screenType.equals("WEB")) {
                imagelinear.setBackgroundColor(getResources().getColor(getResources().getIdentifier("toolBarColor", "color", getPackageName())));
                textView.setTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
                previousButton.setImageResource(getResources().getIdentifier("webtitleback", "drawable", getPackageName()));
                shareButton.setImageResource(getResources().getIdentifier("websharebtn", "drawable", getPackageName()));
            }

        }

        previousButton.setOnClickListener(view -> finish());

        textView.setOnClickListener(view -> finish());

        shareButton.setOnClickListener(view -> {
            FileOutputStream stream = null;
            File pathFile = null;
            File file = null;
            DownloadManager downloadManager;
            // -1 means no download was queued, and it decides below whether the chooser opens at
            // once.
            long downloadId = -1;
            Context context = getBaseContext();


            // If no download folder is available, the click does nothing.
            pathFile = AppSupport.downloadFolder(context, null, null);
            if (pathFile != null) {
                // The local filename comes from the filePath query parameter of the remote URL, so
                // both branches write to the same path.
                file = new File(pathFile, getFilenameFromURL(contextPath + "/" + ImageUrl));
                // Any earlier copy is removed, so the bitmap write or the download starts with no
                // file at that path.
                if (file.exists()) {
                    file.delete();
                }

                // This check must stay identical to the one in onCreate, because chartBitmap is
                // only set when that branch ran.
                if (dbCharts.equals("GC") && (chartType.equals("LINE") || chartType.equals("BAR") || chartType.equals("SBAR") || chartType.equals("3DBAR") || chartType.equals("PIE") || chartType.equals("3DPIE") || chartType.equals("MPIE"))) {
                    try {
                        stream = new FileOutputStream(file);
                        // PNG is lossless, so the quality argument of 100 has no effect; on an
                        // IOException the handler returns without sharing.
                        chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    Uri downloadUri = Uri.parse(contextPath + "/" + ImageUrl);
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                    // The download may run over either Wi-Fi or mobile data.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    // The download targets the same file that the FileProvider URI below refers
                    // to.
                    request.setDestinationUri(Uri.fromFile(file));
                    downloadId = downloadManager.enqueue(request);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                // The authority package + ".provider" must match a FileProvider declared in the
                // manifest, and the file must lie under one of its configured paths.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName()+".provider", file));

                Intent chooser = Intent.createChooser(intent, "Share image using");

                // A downloaded chart is shared once DownloadManager has finished writing the file.
                if (downloadId == -1) startActivity(chooser);
                else shareWhenDownloaded(downloadId, chooser);
            }


        });


    }

    /**
     * Must run after setContentView; it finds the views and sets the default icons that the WEB
     * screen type later overrides.
     */
    private void findViewsById() {
        imagelinear = findViewById(getResources().getIdentifier("imageLinear", "id", getPackageName()));

        previousButton = findViewById(getResources().getIdentifier("previousButton", "id", getPackageName()));
        shareButton = findViewById(getResources().getIdentifier("shareButton", "id", getPackageName()));
        chartImageView = findViewById(getResources().getIdentifier("chartImageView", "id", getPackageName()));
        textView = findViewById(getResources().getIdentifier("TextView", "id", getPackageName()));
        mWebView = findViewById(getResources().getIdentifier("chartWebView", "id", getPackageName()));

        previousButton.setImageResource(getResources().getIdentifier("previousbtn", "drawable", getPackageName()));
        shareButton.setImageResource(getResources().getIdentifier("sharebtn", "drawable", getPackageName()));
    }


    /**
     * Registers a receiver for download-complete broadcasts; the chooser opens on the first
     * broadcast that carries this id.
     */
    private void shareWhenDownloaded(long downloadId, Intent chooser) {
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completion broadcasts for other downloads are ignored by comparing ids.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                // The receiver unregisters itself before opening the chooser, so the chooser opens
                // only once.
                unregisterReceiver(this);
                startActivity(chooser);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    protected String getFilenameFromURL(String imagePath) {
        Uri uri = Uri.parse(imagePath);

        uri = Uri.parse(uri.getQueryParameter("filePath"));

        String[] urlSegments = uri.toString().split("/");
        return urlSegments[urlSegments.length - 1];
    }
}
