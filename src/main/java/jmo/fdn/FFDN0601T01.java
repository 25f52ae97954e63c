/*
 * Shows a navigation drawer that fetches one of six menu views from the server and lists it in an
 * expandable list, loading the chosen page into a content fragment. Every view switch goes through
 * call_action, which sets the icon bar and title and then runs a *_view_action method. That method
 * posts a Volley request, parses the JSON into headerList and childList through a prepare method,
 * and redraws the list in populateExpandableList. The shared menuType field records the view last
 * asked for, and responses, list clicks, the back arrow and pull-to-refresh all branch on it. The
 * first shortcut response also stores the user fields and labels, after which setPageStyle styles
 * the drawer header once and may open a start page.
 */
package jmo.fdn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.tortera.AppMenuAdapter;
import org.tortera.AppStrFn;
import org.tortera.AppSupport;
import org.tortera.ImageCircle;
import org.tortera.MenuModel;
import org.tortera.WebkitCookieManagerProxy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFDN0601T01 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Server paths for the six views. Each is appended to contextPath and posted by the matching
     * *_view_action method. The two drill-down paths (mainmnu and dbmainmnu) also carry a code
     * that was picked from the parent list.
     */
    private static final String dbmainmnu_view_url = "/T01.CTLFDN1302.View.appjmo";
    private static final String dbview_url = "/T01.CTLFDN1301.View.appjmo";
    private static final String mainmnu_view_url = "/T01.CTLFDN0902.View.appjmo";
    private static final String mnu_view_url = "/T01.CTLFDN0901.View.appjmo";
    private static final String report_view_url = "/T01.CTLFDN0801.View.appjmo";
    private static final String short_view_url = "/T01.CTLFDN0601.View.appjmo";

    /**
     * One helper instance for the whole activity, used for error routing, fragment creation and dp
     * padding.
     */
    AppSupport appSupport = new AppSupport();
    RequestQueue requestQueue;

    AppMenuAdapter expandableListAdapter;
    ExpandableListView expandableListView;
    /**
     * Maps each group header to its child rows. Every prepare method clears and rebuilds it. The
     * adapter and the child click listener look children up by the header object taken from
     * headerList.
     */
    HashMap<MenuModel, List<MenuModel>> childList = new HashMap<>();
    /**
     * Group headers in display order. The group and child click listeners index it with the group
     * position, so it must hold the same entries the adapter was given.
     */
    List<MenuModel> headerList = new ArrayList<>();
    /**
     * Header popup entries taken from the shortcut response. The popup uses each entry's array
     * index as its menu item id.
     */
    JSONArray headerMenuList = null;
    /**
     * Scratch holder for the popup entry being added or clicked, overwritten on each use.
     */
    JSONObject jsonHeader = null;
    /**
     * Label object from the shortcut response. setPageStyle reads its keys L01 to L07 for the
     * drawer header texts.
     */
    JSONObject jsonlb = null;
    FragmentManager fragmentManager = getSupportFragmentManager();
    Toolbar toolbar;
    Context context;
    /**
     * Child row text that the child click listener last tinted. It is reset to plain text when
     * another row is picked.
     */
    private TextView lastClickedTextView;
    LinearLayout header_menu;
    LinearLayout spinner;
    TextView usrDetail;
    TextView shortLB, mnuLB, mainmnuLB, dbLB, dbmLB, reportLB;
    TextView menuBarTitle;
    Button logout;
    SwipeRefreshLayout mSwipeRefreshLayout;
    NavigationView navigationView;

    ImageButton menu_icon;// Short
    ImageButton menu_icon1; //mnu
    ImageButton menu_icon2;// Report
    ImageButton menu_icon3; // Dashboard
    ImageButton menu_back_icon;
    ImageView jmLogo, myProfile;

    //all get urldata
    String orgUrl = null;
    String contextPath = null;
    String screenType = null;

    /**
     * Key of the view last requested: short, mnu, reportmnu, dbmnu, mainmnu or dbmainmnu.
     * Responses compare against it to skip a list update for a view no longer asked for. Refresh,
     * clicks and the back arrow branch on it.
     */
    String menuType = null;
    /**
     * Code of the entry picked in the mnu view. mainmnu_view_action sends it, and a refresh
     * resends the same value.
     */
    String menuCode = null;
    /**
     * Code of the dashboard picked in the dbmnu view. dbmainmnu_view_action sends it, and a
     * refresh reuses it.
     */
    String orgdbCode = null;
    /**
     * Stays null until the first shortcut response is handled, then becomes Y. It makes
     * setPageStyle run once, and it decides whether progressBarVisible enables and disables the
     * list.
     */
    String enableExpand = null;
    /**
     * Both flags come from the intent. Only the value Y turns on the matching icon's listener and
     * keeps its normal drawable.
     */
    String orgdbVisible = null;
    String reportVisible = null;

    //single
    String contentPage = null;
    /**
     * Values filled from the shortcut response. loadFragment passes usrlhCode and projectTitle on,
     * and setPageStyle uses the rest.
     */
    String usrlhCode = null;
    String usrCode = null;
    String orgutCode = null;
    String imgPath = null;
    String fileName = null;
    String usrLogo = null;
    String projectTitle = null;
    /**
     * Server titles for each view. setPageStyle fills any that are still empty from the drawer
     * label texts. When a title is still empty, buttonImg and call_action show a fixed English
     * title.
     */
    String shortlb = null;
    String mnulb = null;
    String mainmnulb = null;
    String dblb = null;
    String dbmlb = null;
    String reportlb = null;

    /**
     * Icon last picked on the icon bar. Tapping the icon already selected does nothing, so the
     * field starts as short to match the first load in onCreate.
     */
    private String selectedIcon = "short";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // uses it. Resources throughout are looked up by name with getIdentifier, which returns 0
        // when a name is absent.
        setTheme(getResources().getIdentifier("jmoAppTheme", "style", getPackageName()));
        setContentView(getResources().getIdentifier("ffdn0601t01", "layout", getPackageName()));
        context = this;
        // Reads the intent extras and the icon bar views, which call_action needs on the next
        // lines.
        findViewsById();

        // Installed as the process-wide default cookie handler before the first request is queued.
        // HTTP connections that consult the default handler then store and send cookies through
        // the proxy.
        CookieHandler.setDefault(new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL));

        // Starts the shortcut request while toolbar, expandableListView and mSwipeRefreshLayout
        // are still unassigned. This works because Volley delivers results on the main thread,
        // which stays busy in onCreate until those fields are set below.
        call_action("short");
        // The report and dashboard listeners depend on the intent flags read in findViewsById, so
        // this call must come after it.
        buttonAction();

        toolbar = findViewById(getResources().getIdentifier("toolbar", "id", getPackageName()));
        expandableListView = findViewById(getResources().getIdentifier("expandableListView", "id", getPackageName()));
        ActionBarDrawerToggle toggle;
        DrawerLayout drawerLayout = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
        // The drawer open and close strings are passed as resource ids found by name. syncState
        // then draws the hamburger icon to match the drawer's state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, getResources().getIdentifier("navigation_drawer_open", "string", getPackageName()), getResources().getIdentifier("navigation_drawer_close", "string", getPackageName()));
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The drawer starts open so the menu shows first. loadFragment closes it when a page is
        // picked with stat true.
        drawerLayout.openDrawer(Gravity.START);
        navigationView = findViewById(getResources().getIdentifier("nav_view", "id", getPackageName()));
        navigationView.setNavigationItemSelectedListener(this);
        mSwipeRefreshLayout = findViewById(getResources().getIdentifier("swipeToRefresh", "id", getPackageName()));
        // The refresh spinner takes its colour from the colorPrimary resource.
        mSwipeRefreshLayout.setColorSchemeResources(getResources().getIdentifier("colorPrimary", "color", getPackageName()));
        // Pull-to-refresh repeats the request for whatever view menuType names. The mainmnu and
        // dbmainmnu cases reuse the stored menuCode or orgdbCode rather than asking again.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {

            switch (menuType) {
                case "short":
                    call_action("short");
                    break;
                case "mnu":
                    call_action("mnu");
                    break;
                case "reportmnu":
                    call_action("reportmnu");
                    break;
                case "dbmnu":
                    call_action("dbmnu");
                    break;
                case "mainmnu":
                    call_action("mainmnu");
                    break;
                case "dbmainmnu":
                    call_action("dbmainmnu");
                    break;
            }

            // The swipe spinner stops as soon as the request is queued, because call_action does
            // not wait for the answer. progressBarVisible shows the separate loading view while
            // the request runs.
            mSwipeRefreshLayout.setRefreshing(false); // Stops the refresh indicator after updating
        });
    }

    /**
     * Wires the four icon bar buttons. Each click loads its view only when a different icon was
     * selected, clears the other icons' backgrounds and records the new selection. The report and
     * dashboard icons get a listener only when their flag is Y; otherwise tapping them does
     * nothing.
     */
    private void buttonAction(){
        menu_icon.setOnClickListener(v -> {
            //call populateShortMenu
            if (!selectedIcon.equals("short")) {
                // Perform action specific to this button
                call_action("short");
                // Only the other three backgrounds are cleared; the tapped icon keeps its own.
                menu_icon1.setBackground(null);
                menu_icon2.setBackground(null);
                menu_icon3.setBackground(null);
                selectedIcon = "short";
            }
        });

        menu_icon1.setOnClickListener(v -> {
            //call populateMainMenu
            if (!selectedIcon.equals("mnu")) {
                // Perform action specific to this button
                call_action("mnu");
                menu_icon.setBackground(null);
                menu_icon2.setBackground(null);
                menu_icon3.setBackground(null);
                selectedIcon = "mnu";
            }
        });

        // reportVisible is checked once, here. A later change to the field adds no listener.
        if (AppStrFn.replaceNull(reportVisible).equals("Y")) {
            menu_icon2.setOnClickListener(v -> {
                // call reportMenu
                if (!selectedIcon.equals("reportmnu")) {
                    // Perform action specific to this button
                    call_action("reportmnu");
                    menu_icon.setBackground(null);
                    menu_icon1.setBackground(null);
                    menu_icon3.setBackground(null);
                    selectedIcon = "reportmnu";
                }
            });
        }
        if (AppStrFn.replaceNull(orgdbVisible).equals("Y")) {
            menu_icon3.setOnClickListener(v -> {
                // call dashboard
                if (!selectedIcon.equals("dbmnu")) {
                    // Perform action specific to this button
                    call_action("dbmnu");
                    menu_icon.setBackground(null);
                    menu_icon1.setBackground(null);
                    menu_icon2.setBackground(null);
                    selectedIcon = "dbmnu";
                }
            });
        }
    }

    /**
     * Marks the active view by giving its icon the _d drawable and the other icons their plain
     * ones. It then sets the title from the server label, or a fixed fallback. An unknown loadPage
     * changes no icon or title, but the two feature checks after the switch still run.
     */
    private void buttonImg(String loadPage) {
        switch (loadPage) {
            case "short":
                menu_icon.setImageResource(getResources().getIdentifier("jmoshort_d", "drawable", getPackageName()));
                menu_icon1.setImageResource(getResources().getIdentifier("jmolist", "drawable", getPackageName()));
                menu_icon2.setImageResource(getResources().getIdentifier("jmoreport", "drawable", getPackageName()));
                menu_icon3.setImageResource(getResources().getIdentifier("jmodash", "drawable", getPackageName()));
                // The server label is used when set; otherwise the English default shows.
                if (!AppStrFn.isNull(shortlb) )menuBarTitle.setText(AppStrFn.replaceNull(shortlb));
                else menuBarTitle.setText("Shortcuts");
                break;
            case "mnu":
                menu_icon.setImageResource(getResources().getIdentifier("jmoshort", "drawable", getPackageName()));
                menu_icon1.setImageResource(getResources().getIdentifier("jmolist_d", "drawable", getPackageName()));
                menu_icon2.setImageResource(getResources().getIdentifier("jmoreport", "drawable", getPackageName()));
                menu_icon3.setImageResource(getResources().getIdentifier("jmodash", "drawable", getPackageName()));
                if (!AppStrFn.isNull(mnulb) )menuBarTitle.setText(AppStrFn.replaceNull(mnulb));
                else menuBarTitle.setText("Main Menu");
                break;
            case "reportmnu":
                menu_icon.setImageResource(getResources().getIdentifier("jmoshort", "drawable", getPackageName()));
                menu_icon1.setImageResource(getResources().getIdentifier("jmolist", "drawable", getPackageName()));
                menu_icon2.setImageResource(getResources().getIdentifier("jmoreport_d", "drawable", getPackageName()));
                menu_icon3.setImageResource(getResources().getIdentifier("jmodash", "drawable", getPackageName()));
                if (!AppStrFn.isNull(reportlb) )menuBarTitle.setText(AppStrFn.replaceNull(reportlb));
                else menuBarTitle.setText("Reports");
                break;
            case "dbmnu":
                menu_icon.setImageResource(getResources().getIdentifier("jmoshort", "drawable", getPackageName()));
                menu_icon1.setImageResource(getResources().getIdentifier("jmolist", "drawable", getPackageName()));
                menu_icon2.setImageResource(getResources().getIdentifier("jmoreport", "drawable", getPackageName()));
                menu_icon3.setImageResource(getResources().getIdentifier("jmodash_d", "drawable", getPackageName()));
                if (!AppStrFn.isNull(dblb) )menuBarTitle.setText(AppStrFn.replaceNull(dblb));
                else menuBarTitle.setText("Dashboards");
                break;
        }

        //--> if orgdbVisible != Y
        if(!AppStrFn.replaceNull(orgdbVisible).equals("Y")){
            //Dashboard change
            menu_icon3.setImageResource(getResources().getIdentifier("jmodashboard_d", "drawable", getPackageName()));
        }
        // When a feature flag is not Y, its icon is swapped for a different drawable whichever
        // view is active, overriding what the switch set. The dashboard check just above does the
        // same for menu_icon3.
        if(!AppStrFn.replaceNull(reportVisible).equals("Y")){
            menu_icon2.setImageResource(getResources().getIdentifier("jmorep_d", "drawable", getPackageName()));
        }
    }
    /**
     * The single entry point for switching views: it updates the icon bar and title, then fires
     * the request. The four top-level views clear both lists first, so old entries are gone before
     * the answer arrives. The two drill-down views leave the lists until their prepare method
     * clears them.
     */
    private void call_action(String loadPage) {
        switch (loadPage) {
            case "short":
                headerList.clear();
                childList.clear();
                buttonImg(loadPage);
                short_view_action();
                break;
            case "mnu":
                headerList.clear();
                childList.clear();
                buttonImg(loadPage);
                mnu_view_action();
                break;
            case "reportmnu":
                headerList.clear();
                childList.clear();
                buttonImg(loadPage);
                report_view_action();
                break;
            case "dbmnu":
                headerList.clear();
                childList.clear();
                buttonImg(loadPage);
                dbmenu_view_action();
                break;
            case "mainmnu":
                // The main-menu drill-down keeps the list icon highlighted, then replaces the
                // title buttonImg set with the sub-menu label.
                buttonImg("mnu");
                if (!AppStrFn.isNull(mainmnulb))
                    menuBarTitle.setText(AppStrFn.replaceNull(mainmnulb));
                else menuBarTitle.setText("Menu Items");
                mainmnu_view_action();
                break;
            case "dbmainmnu":
                // Same pattern for dashboards: the dashboard icon stays active and the title
                // becomes the dashboard-items label.
                buttonImg("dbmnu");
                if (!AppStrFn.isNull(dbmlb))
                    menuBarTitle.setText(AppStrFn.replaceNull(dbmlb));
                else menuBarTitle.setText("Dashboard Items");
                dbmainmnu_view_action();
                break;
        }
    }
    private void findViewsById() {
        // Retrieve the data from the intent
        Bundle extras = this.getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so the launching code must
        // supply this bundle. orgUrl may be replaced later by each response.
        orgUrl = extras.getString("orgUrl");
        contextPath = extras.getString("contextPath");
        screenType = extras.getString("screenType");
        orgdbVisible = extras.getString("orgdbVisible");
        reportVisible = extras.getString("reportVisible");

        menu_icon = findViewById(getResources().getIdentifier("menu_icon", "id", getPackageName()));
        menu_icon1 = findViewById(getResources().getIdentifier("menu_icon1", "id", getPackageName()));
        menu_icon2 = findViewById(getResources().getIdentifier("menu_icon2", "id", getPackageName()));
        menu_icon3 = findViewById(getResources().getIdentifier("menu_icon3", "id", getPackageName()));
        menu_back_icon = findViewById(getResources().getIdentifier("menu_back_icon", "id", getPackageName()));
        menuBarTitle = findViewById(getResources().getIdentifier("menu_title", "id", getPackageName()));
        spinner = findViewById(getResources().getIdentifier("progressBarL", "id", getPackageName()));
        // Hidden until progressBarVisible shows it for the first request.
        spinner.setVisibility(View.GONE);
    }

    /**
     * Styles the drawer header and menu bar once the first shortcut response has arrived, using
     * the user fields and jsonlb stored from it. Because the shortcut handler calls it whatever
     * the response status, the fields may still be null here.
     */
    private void setPageStyle() {
        header_menu = findViewById(getResources().getIdentifier("header_menu", "id", getPackageName()));
        usrDetail = findViewById(getResources().getIdentifier("usrDetail", "id", getPackageName()));
        jmLogo = findViewById(getResources().getIdentifier("jmlogo", "id", getPackageName()));
        myProfile = findViewById(getResources().getIdentifier("myProfile", "id", getPackageName()));
        // The label views live in the navigation view's first header, not in the activity layout,
        // so they are found through getHeaderView(0).
        logout = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L01", "id", getPackageName()));
        shortLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L02", "id", getPackageName()));
        mnuLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L03", "id", getPackageName()));
        mainmnuLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L04", "id", getPackageName()));
        dbLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L05", "id", getPackageName()));
        dbmLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L06", "id", getPackageName()));
        reportLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L07", "id", getPackageName()));

        // Each label text comes from the jsonlb key of the same name as its view id.
        logout.setText(AppStrFn.replaceNull(jsonlb,"L01"));
        shortLB.setText(AppStrFn.replaceNull(jsonlb,"L02"));
        mnuLB.setText(AppStrFn.replaceNull(jsonlb,"L03"));
        mainmnuLB.setText(AppStrFn.replaceNull(jsonlb,"L04"));
        dbLB.setText(AppStrFn.replaceNull(jsonlb,"L05"));
        dbmLB.setText(AppStrFn.replaceNull(jsonlb,"L06"));
        reportLB.setText(AppStrFn.replaceNull(jsonlb,"L07"));

        // The logo loads only when both imgPath and fileName are set. With imgPath img and
        // fileName a.png, the request goes to contextPath + /ImageView.iv?filePath=img/a.png.
        if (!AppStrFn.isNull(AppStrFn.replaceNull(imgPath)) && !AppStrFn.isNull(AppStrFn.replaceNull(fileName))) {
            jmLogo.setBackground(getResources().getDrawable(getResources().getIdentifier("jmo_oval_shape", "drawable", getPackageName())));
            Picasso.with(this).load(contextPath + "/ImageView.iv?filePath=" + AppStrFn.replaceNull(imgPath) + "/" + AppStrFn.replaceNull(fileName)).into(jmLogo);
        }
        // The profile picture uses the same imgPath folder with usrLogo as the file name. It is
        // passed through ImageCircle before it is shown.
        if (!AppStrFn.isNull(AppStrFn.replaceNull(usrLogo))) {
            myProfile.setBackground(getResources().getDrawable(getResources().getIdentifier("jmo_img_circle_shape", "drawable", getPackageName())));
            Picasso.with(this).load(contextPath + "/ImageView.iv?filePath=" + AppStrFn.replaceNull(imgPath) + "/" + AppStrFn.replaceNull(usrLogo)).transform(new ImageCircle()).into(myProfile);
        }
        header_menu.setBackgroundResource(getResources().getIdentifier("jmo_mh_gradient_bg", "drawable", getPackageName()));

        // menuBar title style
        menuBarTitle.setTextColor(getResources().getColor(getResources().getIdentifier("menuTitle", "color", getPackageName())));
        menuBarTitle.setTypeface(null, Typeface.NORMAL);
        // Sizes are given in points, not sp, so they do not follow the user's font scale setting.
        usrDetail.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
        logout.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);
        menuBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);

        // Shown as usrCode::orgutCode, for example U1::T2. A null field prints as the word null in
        // the concatenation.
        usrDetail.setText(usrCode+"::"+orgutCode);

        // Uses a fixed caption when jsonlb gave no L01 text.
        if (logout.getText().toString().equals("")) logout.setText("Logout");
        // Any view title still unset takes the matching drawer label text, so later calls to
        // buttonImg and call_action show it. The shortcut title is also applied now, because that
        // view is already on screen.
        if (AppStrFn.isNull(shortlb) && !shortLB.getText().toString().equals("")) {
            shortlb = shortLB.getText().toString();
            menuBarTitle.setText(AppStrFn.replaceNull(shortlb));
        }
        if (AppStrFn.isNull(mnulb) && !mnuLB.getText().toString().equals("")) mnulb = mnuLB.getText().toString();
        if (AppStrFn.isNull(mainmnulb) && !mainmnuLB.getText().toString().equals("")) mainmnulb = mainmnuLB.getText().toString();
        if (AppStrFn.isNull(dblb) && !dbLB.getText().toString().equals("")) dblb = dbLB.getText().toString();
        if (AppStrFn.isNull(dbmlb) && !dbmLB.getText().toString().equals("")) dbmlb = dbmLB.getText().toString();
        if (AppStrFn.isNull(reportlb) && !reportLB.getText().toString().equals("")) reportlb = reportLB.getText().toString();

        // Logout goes through the shared error handler with signin as the redirect and Y as its
        // fourth argument.
        logout.setOnClickListener(view -> appSupport.erorrHandle(orgUrl, contextPath, "signin", "Y", "", this));

        // Set Header Menu Details
        if (headerMenuList != null && headerMenuList.length() > 0) {
            myProfile.setOnClickListener(view -> populateHeaderPopupMenu());
        }

        // The toolbar shows the project title from the shortcut response.
        toolbar.setTitle(AppStrFn.replaceNull(projectTitle));
        // Set Content Page url
        if (!AppStrFn.isNull(contentPage)) {
            loadFragment(contentPage, false);
            jmLogo.setOnClickListener(view -> loadFragment(contentPage, true));
        }
    }

    // Short Action
    private void short_view_action() {
        // Set before the request, so an answer for another view that arrives later sees the change
        // and skips its list update.
        menuType = "short";
        // Only the shortcut request sends appSessVal=Y; the other views send appType and orgUrl,
        // plus a code for the drill-downs.
        String urls = "appType=PRD&appSessVal=Y&orgUrl=" + orgUrl;
        progressBarVisible(true);
        // POST with no body. The parameters are passed to AppSupport.urlFormat along with the path
        // to form the request URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath + short_view_url, urls), null,
                response -> {
                    JSONObject paramMap = null;
                    JSONObject modelMap = null;
                    try {
                        if (response != null) {
                            // Success needs the top-level status to read true and paramMap's
                            // status to read TRUE in upper case, with a modelMap present. Anything
                            // else redraws the list as it stands and goes to the shared error
                            // handler.
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE") && (modelMap != null)) {
                                    jsonlb = (JSONObject) AppStrFn.hasObject(modelMap, "jsonlb");
                                    // The response can replace orgUrl, and every later request and
                                    // fragment uses the new value.
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    orgutCode = AppStrFn.replaceNull(response, "orgutCode");
                                    usrCode = AppStrFn.replaceNull(response, "usrCode");
                                    usrlhCode = AppStrFn.replaceNull(response, "usrlhCode");
                                    imgPath = AppStrFn.replaceNull(response, "imgPath");
                                    fileName = AppStrFn.replaceNull(response, "fileName");
                                    usrLogo = AppStrFn.replaceNull(response, "usrLogo");
                                    projectTitle = AppStrFn.replaceNull(response, "projectTitle");
                                    contentPage = AppStrFn.replaceNull(response, "contentPage");
                                    // Building these two arrays can throw JSONException. The catch
                                    // below turns it into a toast, and the user fields copied
                                    // above stay set.
                                    headerMenuList = new JSONArray(AppStrFn.replaceNull(modelMap, "allHeadMenu"));
                                    JSONArray jsonArray = new JSONArray(AppStrFn.replaceNull(modelMap,"allFDN0601"));

                                    // Volley delivers responses on the main thread, so
                                    // runOnUiThread runs this block at once. The list is filled
                                    // before the finally block and before the progress bar is
                                    // hidden. An answer that arrives after another view was asked
                                    // for leaves that view's list alone.
                                    if (menuType.equals("short")) runOnUiThread(() -> {
                                        prepareShortMenuData(jsonArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    // Redrawing before the error handler keeps the list bound to
                                    // what headerList holds, which call_action has already
                                    // cleared.
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String msg = AppStrFn.replaceNull(paramMap, "amsg");
                                    // When paramMap has no message, a fixed retry text is passed
                                    // to the error handler instead.
                                    if (msg.equals("")) msg = "Retry, modelMap value as empty...";
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                                }
                            } else {
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String msg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                            }
                        } else {
                            // A null response is routed to the error handler with nullJSON as the
                            // redirect and a fixed message.
                            populateExpandableList();
                            appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (modelMap != null && modelMap.length() > 0) {
                            AppStrFn.removeJson(modelMap);
                        }
                        if (paramMap != null && paramMap.length() > 0) {
                            AppStrFn.removeJson(paramMap);
                        }
                    }
                    // Runs for every shortcut response that reaches this listener, whatever its
                    // status.
                    progressBarVisible(false);
                    // enableExpand doubles as a once-only flag: the first response styles the page
                    // and later refreshes skip it.
                    if (AppStrFn.isNull(enableExpand)) {
                        enableExpand = "Y";
                        setPageStyle();
                    }
                }, error -> {
                    // A failed request redraws the list from the lists call_action cleared. It
                    // does not set enableExpand, so setPageStyle waits for a later shortcut
                    // response.
                    progressBarVisible(false);
                    populateExpandableList();
                    Toast.makeText(this, "Fail to get short Menu data..", Toast.LENGTH_SHORT).show();
                });
        // One request queue serves the activity: it is made with the first request and stopped in
        // onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        requestQueue.add(jsonObjectRequest);
    }

    // Main Menu
    private void mnu_view_action() {
        // Fetches the top-level menu. Each entry becomes one header with no children built, and
        // clicking it opens the mainmnu drill-down for that entry.
        menuType = "mnu";
        String urls = "appType=PRD&orgUrl=" + orgUrl ;
        progressBarVisible(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath + mnu_view_url, urls), null,
                response -> {
                    JSONObject paramMap = null;
                    JSONObject modelMap = null;
                    try {
                        if (response != null) {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE") && (modelMap != null)) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    // getString throws when allFDN0901 is missing. The catch below
                                    // only logs it, so no toast appears, and the list stays as
                                    // call_action cleared it.
                                    JSONArray jsonArray = new JSONArray(modelMap.getString("allFDN0901"));
                                    if (menuType.equals("mnu")) runOnUiThread(() -> {
                                        prepareMenuData(jsonArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String msg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if (msg.equals("")) msg = "Retry, modelMap value as empty...";
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                                }
                            } else {
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String msg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                            }
                        } else {
                            populateExpandableList();
                            appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressBarVisible(false);
                }, error -> {
            progressBarVisible(false);
            populateExpandableList();
            Toast.makeText(this, "Fail to get mnu Menu data..", Toast.LENGTH_SHORT).show();
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    // Report Action
    private void report_view_action() {
        // Fetches report links. They share the shortcut row layout, so prepareShortMenuData groups
        // them by NAME.
        menuType = "reportmnu";
        String urls = "appType=PRD&orgUrl=" + orgUrl;
        progressBarVisible(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath + report_view_url, urls), null,
                response -> {
                    JSONObject paramMap = null;
                    JSONObject modelMap = null;
                    try {
                        if (response != null) {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE") && (modelMap != null)) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    JSONArray jsonArray = new JSONArray(AppStrFn.replaceNull(modelMap, "allFDN0801"));
                                    if (menuType.equals("reportmnu")) runOnUiThread(() -> {
                                        prepareShortMenuData(jsonArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String msg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if (msg.equals("")) msg = "Retry, modelMap value as empty...";
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                                }
                            } else {
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String msg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                            }
                        } else {
                            populateExpandableList();
                            appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (modelMap != null && modelMap.length() > 0) {
                            AppStrFn.removeJson(modelMap);
                        }
                        if (paramMap != null && paramMap.length() > 0) {
                            AppStrFn.removeJson(paramMap);
                        }
                    }
                    progressBarVisible(false);
                }, error -> {
            progressBarVisible(false);
            populateExpandableList();
            Toast.makeText(this, "Fail to get report Menu data..", Toast.LENGTH_SHORT).show();
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    // dynamic DashBoard
    private void dbmenu_view_action() {
        // Fetches the dashboard list. Each dashboard becomes one header, and clicking it opens
        // dbmainmnu for that dashboard.
        menuType = "dbmnu";
        String urls = "appType=PRD&orgUrl=" + orgUrl;
        progressBarVisible(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath + dbview_url, urls), null,
                response -> {
                    JSONObject paramMap = null;
                    JSONObject modelMap = null;
                    try {
                        if (response != null) {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE") && (modelMap != null)) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    // getString throws when allFDN1301 is missing. The catch shows
                                    // a toast and the list stays cleared.
                                    JSONArray jsonArray = new JSONArray(modelMap.getString("allFDN1301"));
                                    if (menuType.equals("dbmnu")) runOnUiThread(() -> {
                                        prepareDBMenuData(jsonArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String msg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if (msg.equals("")) msg = "Retry, modelMap value as empty...";
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                                }
                            } else {
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String msg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                            }
                        } else {
                            populateExpandableList();
                            appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (modelMap != null && modelMap.length() > 0) {
                            AppStrFn.removeJson(modelMap);
                        }
                        if (paramMap != null && paramMap.length() > 0) {
                            AppStrFn.removeJson(paramMap);
                        }
                    }
                    progressBarVisible(false);
                }, error -> {
            progressBarVisible(false);
            populateExpandableList();
            Toast.makeText(this, "Fail to get dbmnu Menu data..", Toast.LENGTH_SHORT).show();
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches the KPIs of the dashboard whose code the group click listener stored in orgdbCode.
     */
    private void dbmainmnu_view_action() {
        menuType = "dbmainmnu";
        // orgdbCode is appended as it stands, and a refresh resends the same code.
        String urls = "appType=PRD&orgUrl=" + orgUrl + "&orgdbCode=" + orgdbCode;
        progressBarVisible(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath + dbmainmnu_view_url, urls), null,
                response -> {
                    JSONObject paramMap = null;
                    JSONObject modelMap = null;
                    try {
                        if (response != null) {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE") && (modelMap != null)) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    JSONArray jsonArray = new JSONArray(AppStrFn.replaceNull(modelMap, "allFDN1302"));
                                    if (menuType.equals("dbmainmnu")) runOnUiThread(() -> {
                                        prepareDBMainMenuData(jsonArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String msg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if (msg.equals("")) msg = "Retry, modelMap value as empty...";
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                                }
                            } else {
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String msg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                            }
                        } else {
                            populateExpandableList();
                            appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (modelMap != null && modelMap.length() > 0) {
                            AppStrFn.removeJson(modelMap);
                        }
                        if (paramMap != null && paramMap.length() > 0) {
                            AppStrFn.removeJson(paramMap);
                        }
                    }
                    progressBarVisible(false);
                }, error -> {
            progressBarVisible(false);
            Toast.makeText(this, "Fail to get dbmainmnu Menu data..", Toast.LENGTH_SHORT).show();
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches the items under the main-menu entry whose code the group click listener stored in
     * menuCode. The rows are grouped by NAME like the shortcut view.
     */
    private void mainmnu_view_action() {
        menuType = "mainmnu";
        // menuCode is appended as it stands, and a refresh resends the same code.
        String urls = "appType=PRD&orgUrl=" + orgUrl + "&menuCode=" + menuCode;
        progressBarVisible(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath + mainmnu_view_url, urls), null,
                response -> {
                    JSONObject paramMap = null;
                    JSONObject modelMap = null;
                    try {
                        if (response != null) {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE") && (modelMap != null)) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    JSONArray jsonArray = new JSONArray(AppStrFn.replaceNull(modelMap, "allFDN0902"));
                                    if (menuType.equals("mainmnu")) runOnUiThread(() -> {
                                        prepareShortMenuData(jsonArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String msg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if (msg.equals("")) msg = "Retry, modelMap value as empty...";
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                                }
                            } else {
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String msg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", msg, this);
                            }
                        } else {
                            populateExpandableList();
                            appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (modelMap != null && modelMap.length() > 0) {
                            AppStrFn.removeJson(modelMap);
                        }
                        if (paramMap != null && paramMap.length() > 0) {
                            AppStrFn.removeJson(paramMap);
                        }
                    }
                    progressBarVisible(false);
                }, error -> {
            progressBarVisible(false);
            Toast.makeText(this, "Fail to get mainmnu Menu data..", Toast.LENGTH_SHORT).show();
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    // Set Nav menu data
    private void prepareShortMenuData(JSONArray jsonArray) {
        // Groups consecutive rows with the same NAME under one header. Each TITLE row becomes a
        // child carrying its URL-encoded LINK_VALUE. Rows A/x, A/y, B/z give headers A and B, with
        // children [x, y] and [z]. A NAME that comes back after another name starts a new header,
        // so rows must arrive sorted by NAME to stay together. An empty array leaves both lists
        // empty.
        JSONObject json = null;
        try {
            headerList.clear();
            childList.clear();
            MenuModel menuModel = new MenuModel();
            List<MenuModel> childModelsList = new ArrayList<>();
            int size = jsonArray.length();
            String tempMenu = "";

            for (int i = 0; i < size; i++) {
                json = jsonArray.getJSONObject(i);
                String menuName = AppStrFn.replaceNull(json, "NAME");
                String menuTitle = AppStrFn.replaceNull(json, "TITLE");
                String linkVal = AppStrFn.replaceNull(json, "LINK_VALUE");

                if (!tempMenu.equals(menuName)) {
                    if (childModelsList.size() > 0) {
                        // The finished group's children are stored when the next name starts. The
                        // last group is stored by the check at the end of the loop.
                        childList.put(menuModel, childModelsList);
                    }
                    menuModel = new MenuModel(menuName, "", true, true, "");
                    headerList.add(menuModel);
                    childModelsList = new ArrayList<>();
                    tempMenu = menuName;
                }

                MenuModel childModel = new MenuModel(menuTitle, "", false, false, AppStrFn.UrlEncode(linkVal));
                childModelsList.add(childModel);
                // Check if it's the last iteration for a group
                if (i == size - 1 && childModelsList.size() > 0) {
                    childList.put(menuModel, childModelsList);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        } finally {
            // Only the last row read is passed to removeJson. After an exception, the row that
            // failed is the one passed.
            if (json != null && json.length() > 0) {
                AppStrFn.removeJson(json);
            }
        }
    }

    // Set mnu menu Data
    private void prepareMenuData(JSONArray jsonArray) {
        // Turns each row into one header from NAME and CODE and builds no children, so childList
        // stays empty for this view.
        JSONObject json = null;
        try {
            headerList.clear();
            childList.clear();
            int size = jsonArray.length();

            for (int i = 0; i < size; i++) {
                json = jsonArray.getJSONObject(i);
                String menuName = AppStrFn.replaceNull(json, "NAME");
                // This local menuCode shadows the field, so the field keeps the value the group
                // click listener chose.
                String menuCode = AppStrFn.replaceNull(json, "CODE");
                MenuModel menuModel = new MenuModel(menuName, "", true, false, menuCode);
                headerList.add(menuModel);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        } finally {
            if (json != null && json.length() > 0) {
                AppStrFn.removeJson(json);
            }
        }
    }

    /**
     * Builds one header per dashboard from ORGDB_NAME and ORGDB_CODE and builds no children, so
     * childList stays empty.
     */
    private void prepareDBMenuData(JSONArray jsonArray) {
        JSONObject json = null;

        try {
            headerList.clear();
            childList.clear();
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                // Uses get with a cast, so an element that is not an object throws
                // ClassCastException, which the catch below also handles.
                json = (JSONObject) jsonArray.get(i);
                String url = AppStrFn.replaceNull(json, "ORGDB_CODE");
                String name = AppStrFn.replaceNull(json, "ORGDB_NAME");
                MenuModel m = new MenuModel(name, "", true, false, url);
                headerList.add(m);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        } finally {
            if (json != null && json.length() > 0) {
                AppStrFn.removeJson(json);
            }
        }
    }

    /**
     * Groups consecutive KPI rows by DB_GROUP the same way prepareShortMenuData groups by NAME.
     * Unlike that method, it builds each child's link itself from ORGKPI_CODE and TITLE.
     */
    private void prepareDBMainMenuData(JSONArray jsonArray) {
        JSONObject json = null;

        try {
            headerList.clear();
            childList.clear();
            MenuModel menuModel = new MenuModel();
            List<MenuModel> childModelsList = new ArrayList<>();
            int size = jsonArray.length();
            String tempMenu = "";

            for (int i = 0; i < size; i++) {
                json = jsonArray.getJSONObject(i);
                String group = AppStrFn.replaceNull(json, "DB_GROUP");
                String title = AppStrFn.replaceNull(json, "TITLE");
                String kpiCode = AppStrFn.replaceNull(json, "ORGKPI_CODE");

                if (!tempMenu.equals(group)) {
                    if (childModelsList.size() > 0) {
                        childList.put(menuModel, childModelsList);
                    }

                    menuModel = new MenuModel(group, "", true, true, "");
                    headerList.add(menuModel);
                    childModelsList = new ArrayList<>();
                    tempMenu = group;
                }
                // Builds a relative page link for one KPI, with the title encoded as a parameter
                // value, then URL-encodes the whole string.
                // kpiCode "K1" and title "Sales" give
                // "T01.CTLFDN130201.View.jmo?orgkpiCode=K1&title=Sales" before encoding.
                String linkVal = "T01.CTLFDN130201.View.jmo?orgkpiCode=" + kpiCode + "&title=" + AppStrFn.UrlEncode(title);
                // The title is encoded once inside the query, then the whole link is encoded again
                // as one value.
                MenuModel childModel = new MenuModel(title, "", false, false, AppStrFn.UrlEncode(AppStrFn.replaceNull(linkVal)));
                childModelsList.add(childModel);
                // Check if it's the last iteration for a group
                if (i == size - 1 && childModelsList.size() > 0) {
                    childList.put(menuModel, childModelsList);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        } finally {
            if (json != null && json.length() > 0) {
                AppStrFn.removeJson(json);
            }
        }
    }

    /**
     * Shows a back arrow for the drill-down views and hides it otherwise. dbType is true only when
     * populateExpandableList draws mainmnu or dbmainmnu. Both the arrow and the title go back: to
     * mnu from mainmnu, and to dbmnu from any other view.
     */
    public void setBackBtnNav(Boolean dbType) {
        if (dbType) {
            menu_back_icon.setVisibility(View.VISIBLE);
            menu_back_icon.setImageResource(getResources().getIdentifier("jmobackarrow", "drawable", getPackageName()));
            // The title moves right by 23 dp to clear the arrow; 5 dp is its usual left padding.
            menuBarTitle.setPadding(appSupport.setTextViewPaddingDP(23, getResources()), appSupport.setTextViewPaddingDP(5, getResources()), 0, 0);
            menu_back_icon.setOnClickListener(v -> {
                if (!menuType.equals("mainmnu")) call_action("dbmnu");
                else call_action("mnu");
            });
            menuBarTitle.setOnClickListener(v -> {
                if (!menuType.equals("mainmnu")) call_action("dbmnu");
                else call_action("mnu");
            });
        } else if (menu_back_icon.getDrawable() != null) {
            menu_back_icon.setVisibility(View.GONE);
            // Resource id 0 clears the drawable, which keeps the getDrawable check false until the
            // arrow is shown again.
            menu_back_icon.setImageResource(0);
            menuBarTitle.setPadding(appSupport.setTextViewPaddingDP(5, getResources()), appSupport.setTextViewPaddingDP(5, getResources()), 0, 0);
            menuBarTitle.setOnClickListener(v -> {
            });
        }
    }

    /**
     * Binds the list to a new adapter over headerList and childList and sets the layout for each
     * view. mnu and dbmnu get a taller top margin and an indicator near the right edge. The
     * drill-downs and reports hide the indicator and expand every group, and the shortcut view
     * uses the arrow indicator at the left. The click listeners are set again on each call and
     * read menuType when clicked.
     */
    private void populateExpandableList() {
        // Stays false except in the drill-down branch, so only mainmnu and dbmainmnu show the back
        // arrow.
        Boolean dbType = false;
        if (menuType.equals("mnu") || menuType.equals("dbmnu")) {
            // Main Menu Setting
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            // The top-level menus use their own dimension for the gap above the list; every other
            // view uses nav_header_menubar_height.
            params.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height_mnu", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(params);
            mSwipeRefreshLayout.requestLayout();
            expandableListAdapter = new AppMenuAdapter(this, headerList, childList, "", "PRODUCT");
            expandableListView.setAdapter(expandableListAdapter);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            NavigationView navigationView = findViewById(getResources().getIdentifier("nav_view", "id", getPackageName()));
            int navigationMenuWidth = navigationView.getLayoutParams().width;
            // The indicator starts one seventh of the drawer width in from its right edge: a 700
            // pixel drawer puts it at 700 - 100 = 600. The width is the layout parameter, not a
            // measured size.
            int leftMargin = navigationMenuWidth - (navigationMenuWidth / 7);
            Drawable originalDrawable = getResources().getDrawable(getResources().getIdentifier("jmo_expand_right_arrow", "drawable", getPackageName()));
            expandableListView.setGroupIndicator(originalDrawable);
            expandableListView.setIndicatorBounds(leftMargin, 0);
            setBackBtnNav(dbType);
        } else if (menuType.equals("mainmnu") || menuType.equals("dbmainmnu")) {
            // Main/dMainMenu Menu Setting
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(params);
            mSwipeRefreshLayout.requestLayout();

            expandableListAdapter = new AppMenuAdapter(this, headerList, childList, "removeArrow", "PRODUCT");
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.setGroupIndicator(null);
            expandableListView.setIndicatorBounds(0, 0);
            dbType = true;
            setBackBtnNav(dbType);

            // Expand all groups by default
            for (int i = 0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++) {
                // Every group starts expanded, and the group click listener returns true for these
                // views, so no group can be collapsed.
                expandableListView.expandGroup(i);
            }
        } else if (menuType.equals("reportmnu")) {
            // Report Menu Setting
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(params);
            mSwipeRefreshLayout.requestLayout();

            expandableListAdapter = new AppMenuAdapter(this, headerList, childList, "removeArrow", "PRODUCT");
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.setGroupIndicator(null);
            expandableListView.setIndicatorBounds(0, 0);
            // Reports keep dbType false, so no back arrow shows even though the layout matches the
            // drill-downs.
            setBackBtnNav(dbType);

            // Expand all groups by default
            for (int i = 0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(params);
            mSwipeRefreshLayout.requestLayout();
            // Covers the shortcut view: the list is drawn with the standard arrow indicator and
            // its groups start collapsed.
            expandableListAdapter = new AppMenuAdapter(this, headerList, childList, "Arrow", "PRODUCT");
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.setGroupIndicator(getResources().getDrawable(getResources().getIdentifier("jmo_expand_arrow", "drawable", getPackageName())));
            expandableListView.setIndicatorBounds(0, 0);
            setBackBtnNav(dbType);
        }

        // Returning true consumes the click; returning false lets the list expand or collapse the
        // group. In mnu and dbmnu, a header with no children stores its url as menuCode or
        // orgdbCode and opens the drill-down. In the other views such a header loads its url as a
        // page, while headers with children expand normally.
        expandableListView.setOnGroupClickListener((expandableListView, view, i, l) -> {
            if (menuType.equals("mainmnu") || menuType.equals("dbmainmnu") || menuType.equals("reportmnu")) {
                // Consumed so the groups expanded above stay open.
                return true;
            } else if (headerList.get(i).isGroup) {
                if (!headerList.get(i).hasChildren) {
                    if (menuType.equals("mnu")) {
                        menuCode = AppStrFn.replaceNull(headerList.get(i).url);
                        call_action("mainmnu");
                    } else if (menuType.equals("dbmnu")) {
                        orgdbCode = AppStrFn.replaceNull(headerList.get(i).url);
                        call_action("dbmainmnu");
                    } else {
                        // The page is loaded and the click consumed, so the empty group does not
                        // toggle.
                        loadFragment(headerList.get(i).url, true);
                        return true;
                    }
                }
            }
            return false;
        });

        // Reacts only to a child whose url is not empty: its row text is tinted, the previous one
        // is reset, and its page loads. The text view is taken as the first child of a
        // LinearLayout row. Other row layouts skip the tint but still load the page.
        expandableListView.setOnChildClickListener((expandableListView, view, i, i1, l) -> {
            if (childList.get(headerList.get(i)) != null) {
                List<MenuModel> clist = childList.get(headerList.get(i));
                MenuModel m = clist.get(i1);
                if (m.url.length() > 0) {
                    // Create a SpannableString to change the text color without underline
                    SpannableString spannableString = new SpannableString(m.menuName);
                    // The highlight is a fixed blue given as a hex colour string.
                    int textColor = Color.parseColor("#2d9dd6");

                    // Set the color span to the SpannableString
                    spannableString.setSpan(new ForegroundColorSpan(textColor), 0, m.menuName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The style span keeps the tinted text at normal weight.
                    spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, m.menuName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Find the clicked TextView
                    if (view instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        if (linearLayout.getChildCount() > 0) {
                            View childView = linearLayout.getChildAt(0);
                            if (childView instanceof TextView) {
                                TextView clickedTextView = (TextView) childView;

                                // Reset the previously clicked TextView to its original state
                                if (lastClickedTextView != null) {
                                    // toString drops the spans, so setting the plain text back
                                    // removes the earlier tint.
                                    CharSequence originalText = lastClickedTextView.getText().toString();
                                    lastClickedTextView.setText(originalText);
                                }

                                // Update the clicked TextView with the new styled text
                                clickedTextView.setText(spannableString);

                                // Set the currently clicked TextView as the new lastClickedTextView
                                lastClickedTextView = clickedTextView;
                            }
                        }
                    }
                    // Consuming the click stops the list's default handling once the page is
                    // loading.
                    loadFragment(m.url, true);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Shows or hides the loading view. Once enableExpand is set, the list is disabled while a
     * request runs, so taps cannot start another load. Before that the list is left alone, because
     * the first call comes from onCreate before expandableListView is assigned.
     */
    private void progressBarVisible(Boolean stat) {
        if (stat) {
            spinner.setVisibility(View.VISIBLE);
            if (!AppStrFn.isNull(enableExpand)) expandableListView.setEnabled(false);
        } else {
            spinner.setVisibility(View.GONE);
            if (!AppStrFn.isNull(enableExpand)) expandableListView.setEnabled(true);
        }
    }

    /**
     * Replaces content_frame with a new fragment made from the class name jmo.fdn.FFDN0001T01 and
     * passes the link and session values as arguments. While that class's static pageloading flag
     * is set, no fragment is made and a wait toast shows instead. stat true also closes the
     * drawer.
     */
    private void loadFragment(String linkVal, Boolean stat) {
        if (!FFDN0001T01.pageloading) {

            Fragment fragment = appSupport.convertFragment("jmo.fdn.FFDN0001T01");
            Bundle bundle = new Bundle();
            bundle.putString("orgUrl", orgUrl);
            bundle.putString("contextPath", contextPath);
            bundle.putString("usrlhCode", usrlhCode);
            bundle.putString("linkValue", AppStrFn.replaceNull(linkVal));
            bundle.putString("screenType", screenType);
            bundle.putString("projectTitle", projectTitle);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commit schedules the replacement to run later on the main thread, so the fragment is
            // not yet attached when this method returns.
            transaction.replace(getResources().getIdentifier("content_frame", "id", getPackageName()), fragment).commit();
            if (stat) {
                // Close the drawer
                DrawerLayout drawerLayout1 = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
                drawerLayout1.closeDrawer(Gravity.START);
            }
        }else{
            Toast.makeText(context, "Please Wait...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers before the activity is torn down. It is stopped only if a
        // request ever created it.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then asks the content fragment class for history
        // through its static canGoBack and goBack. The superclass method is never called, so back
        // does not finish the activity from here.
        DrawerLayout drawerLayout1 = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
        if (drawerLayout1.isDrawerOpen(Gravity.START)) drawerLayout1.closeDrawer(Gravity.START);
        else {
            if (FFDN0001T01.canGoBack()) {
                FFDN0001T01.goBack();
            }
        }
    }

    // Menu Item Click Listener
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returning false leaves the tapped item unmarked, and no action is taken.
        return false;
    }

    /**
     * Builds a popup anchored on the profile picture with one item per headerMenuList entry. Each
     * item's id is its array index, so a click can fetch the same entry back. A picked item with a
     * LINK_VALUE loads it as a page and closes the drawer; one without shows a toast.
     */
    private void populateHeaderPopupMenu() {
        try {
            // Create a ContextThemeWrapper with the desired style
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this, getResources().getIdentifier("headerPopup", "style", getPackageName()));
            // Create the popup menu using the styled context
            PopupMenu popupMenu = new PopupMenu(wrapper, myProfile);
            // PopupMenu.setGravity exists only from API 23, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                popupMenu.setGravity(Gravity.RIGHT); // aligns the menu to the right edge of the anchor view
            }
            for (int i = 0; i < headerMenuList.length(); i++) {
                jsonHeader = headerMenuList.getJSONObject(i);
                popupMenu.getMenu().add(0, i, 0, AppStrFn.replaceNull(jsonHeader, "TITLE"));
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                try {
                    jsonHeader = headerMenuList.getJSONObject(item.getItemId());
                } catch (JSONException e) {
                    // A failed lookup is rethrown unchecked inside the click callback, which runs
                    // after the surrounding try has already returned.
                    throw new RuntimeException(e);
                }
                if (!AppStrFn.isNull(AppStrFn.replaceNull(jsonHeader, "LINK_VALUE"))) {
                    loadFragment(AppStrFn.replaceNull(jsonHeader, "LINK_VALUE"), true);
                } else {
                    Toast.makeText(context, "Page url is empty...", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
            popupMenu.show();
        } catch (Exception e) {
            // A failure while building the popup shows a toast and no menu opens.
            Toast.makeText(context, "Exception in HeaderPopupMenu...", Toast.LENGTH_SHORT).show();
        }
    }
}
