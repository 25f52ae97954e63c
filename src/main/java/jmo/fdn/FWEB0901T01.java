/*
 * Shows a navigation drawer whose expandable menu is loaded from the server in one of three modes
 * (main menu, reports, dashboards), and opens the chosen page in a content fragment. onCreate
 * reads the intent extras, then volley_action clears the shared headerList and childList, updates
 * the mode buttons and sends a POST whose listener rebuilds those lists and calls
 * populateExpandableList. menuType is set when each request starts and checked when its answer
 * arrives, so only the latest mode redraws the menu. The first main-menu answer also triggers
 * setPageStyle, which fills the drawer header from the values that answer stored in fields.
 */
package jmo.fdn;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

/**
 * Each mode switch, swipe refresh or first load goes through volley_action, and every menu, logo
 * or popup click ends in loadFragment.
 */
public class FWEB0901T01 extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener{
	/**
	 * Path used for both the main-menu and the report-menu request; the two differ only in which
	 * modelMap key the listener reads.
	 */
	private final static String view_url = "/T01.CTLWEB0901.View.appjmo";
	/**
	 * Path used only by the dashboard request.
	 */
	private final static String dbview_url = "/T01.CTLWEB1301.View.appjmo";
	AppSupport appSupport = new AppSupport();
	/**
	 * Created on the first request and reused by every later one, then stopped in onDestroy.
	 */
	RequestQueue queue;
	Context context;
	AppMenuAdapter expandableListAdapter;
	ExpandableListView expandableListView;
	Toolbar toolbar;
	NavigationView navigationView;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Children of each group, keyed by the group's MenuModel object; the adapter reads this map
	 * and headerList, and the click listeners look entries up by position in them.
	 */
	HashMap<MenuModel, List<MenuModel>> childList = new HashMap<>();
	/**
	 * Group rows in display order; a group's position here is the groupPosition the click
	 * listeners receive.
	 */
	List<MenuModel> headerList=new ArrayList<>();
	/**
	 * Set from the main-menu answer's allHeadMenu; it feeds the profile popup, where item id i+1
	 * maps back to index i.
	 */
	JSONArray headerMenuList = null;
	JSONObject jsonlb=null,jsonHeader=null;
	FragmentManager fragmentManager;
	/**
	 * These values come from the intent extras or from the main-menu answer, and are passed on to
	 * every request and to each loaded fragment.
	 */
	String orgUrl=null,contextPath=null,screenType=null,orgdbVisible=null,
			reportVisible=null,contentPage=null,orgpName=null;
	String usrCode=null,usrlhCode=null,orgutCode=null;
	String imgPath=null,fileName=null,usrLogo=null,projectTitle=null;
	String menuType = null,enableExpand=null;
	/**
	 * Labels for the three mode titles; null or empty until setPageStyle copies them from the
	 * drawer header, so until then buttonImg falls back to its fixed English titles.
	 */
	String dblb = null,mnulb = null,reportlb = null;
	TextView menuBarTitle,dbLB,mnuLB,reportLB,usrDetail;
	ImageButton menu_icon,menu_icon1,menu_icon2;
	ImageView jmLogo,myProfile;
	Button logout;
	/**
	 * The child row currently shown in the highlight colour, so the next child click can put it
	 * back to plain text.
	 */
	private TextView lastClickedTextView;
	/**
	 * The mode whose button was last pressed; pressing that same button again sends no request.
	 */
	private String selectedIcon="mnu";
	LinearLayout spinner,header_menu;

	/**
	 * The order matters: the intent extras and the mode buttons must be looked up before the first
	 * request, because volley_action calls buttonImg at once.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Resources are looked up by name at run time, so a misspelt name gives id 0 and the
	    // lookup that follows fails.
	    setTheme(getResources().
	    	getIdentifier("WebAppTheme","style",getPackageName()));
		int layoutId = getResources().
	    		getIdentifier("fweb0901t01","layout",getPackageName());
	    setContentView(layoutId);
		context = this;
		fragmentManager = getSupportFragmentManager();
	    findViewsById();
		// Installed before the first request so Volley's HTTP calls share cookies through the
		// proxy.
		CookieHandler.setDefault(new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL));

		/* call view_action */
		volley_action("mnu");

		/* Button Action */
		buttonAction();

		// These views are looked up after the request is queued; this is still in time, because
		// Volley delivers its answer on the main thread, which can only happen after onCreate
		// returns.
		toolbar = findViewById(getResources().
		    	getIdentifier("toolbar","id",getPackageName()));
		toolbar.setTitleTextColor(getResources().
		    	getColor(getResources().getIdentifier("colorTitle","color",getPackageName())));
		toolbar.setBackgroundColor(getResources().
		    	getColor(getResources().getIdentifier("toolBarColor","color",getPackageName())));

		expandableListView= findViewById(getResources().
	    		getIdentifier("expandableListView","id",getPackageName()));

		final DrawerLayout drawer = findViewById(getResources().
				getIdentifier("drawer_layout","id",getPackageName()));
		int navopenId = getResources().
	    		getIdentifier("navigation_drawer_open","string",getPackageName());
		int navcloseId = getResources().
	    		getIdentifier("navigation_drawer_close","string",getPackageName());
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar,navopenId,navcloseId);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		// The drawer starts open, so the menu is the first thing shown.
		drawer.openDrawer(GravityCompat.START);

        navigationView = findViewById(getResources().
			getIdentifier("nav_view","id",getPackageName()));
		// onNavigationItemSelected always returns false; the menu entries themselves are handled
		// by the expandable list listeners.
		navigationView.setNavigationItemSelectedListener(this);

		/*swipeRefreshLayout*/
		mSwipeRefreshLayout = findViewById(getResources().
				getIdentifier("swipeToRefresh","id",getPackageName()));
		mSwipeRefreshLayout.setColorSchemeResources(getResources().
				getIdentifier("colorPrimary","color",getPackageName()));
		// A pull reloads whichever mode is current; menuType is already set by the request queued
		// above.
		mSwipeRefreshLayout.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (menuType.equals("mnu")){
						volley_action("mnu");
					}
                    else if(menuType.equals("dbmnu")){
						volley_action("dbmnu");
					}
                    else if(menuType.equals("reportmnu")){
						volley_action("reportmnu");
					}
					// The pull indicator is cleared at once, since the request runs
					// asynchronously; the progress bar shown by the request marks the loading
					// instead.
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		);
	}

	/**
	 * Sets all three mode icons so that the given mode's button gets its own drawable and the
	 * other two get the plain ones, and sets the bar title from the server label or a fixed
	 * default.
	 */
	private void buttonImg(String type){
		if(type.equals("mnu")){
			menu_icon.setImageResource(getResources().
					getIdentifier("webmenu_d","drawable",getPackageName())); /*Main menu icon*/
			menu_icon1.setImageResource(getResources().
					getIdentifier("webreport","drawable",getPackageName())); /*Reports menu icon*/
			menu_icon2.setImageResource(getResources().
					getIdentifier("webdash","drawable",getPackageName())); /*Dashboard menu icon*/
			if(!AppStrFn.isNull(mnulb)){
				menuBarTitle.setText(AppStrFn.replaceNull(mnulb));
			}else{
				menuBarTitle.setText("Main Menu");
			}

		}
		else if(type.equals("reportmnu")){
			menu_icon.setImageResource(getResources().
					getIdentifier("webmenu","drawable",getPackageName())); /*Main menu icon*/
			menu_icon1.setImageResource(getResources().
					getIdentifier("webreport_d","drawable",getPackageName())); /*Reports menu icon*/
			menu_icon2.setImageResource(getResources().
					getIdentifier("webdash","drawable",getPackageName())); /*Dashboard menu icon*/
			if(!AppStrFn.isNull(reportlb)){
				menuBarTitle.setText(AppStrFn.replaceNull(reportlb));
			}else{
				menuBarTitle.setText("Reports");
			}
		}
		else if(type.equals("dbmnu")){
			menu_icon.setImageResource(getResources().
					getIdentifier("webmenu","drawable",getPackageName())); /*Main menu icon*/
			menu_icon1.setImageResource(getResources().
					getIdentifier("webreport","drawable",getPackageName())); /*Reports menu icon*/
			menu_icon2.setImageResource(getResources().
					getIdentifier("webdash_d","drawable",getPackageName())); /*Dashboard menu icon*/
			if(!AppStrFn.isNull(dblb)){
				menuBarTitle.setText(AppStrFn.replaceNull(dblb));
			}else{
				menuBarTitle.setText("Dashboards");
			}
		}

		// Applied after the mode choice, so a dashboard or report mode that is not enabled shows
		// its own drawable whatever mode is active; these buttons also get no click listener in
		// buttonAction.
		if(!AppStrFn.replaceNull(orgdbVisible).equals("Y")){
			menu_icon2.setImageResource(getResources().
					getIdentifier("webdashboard_d","drawable",getPackageName()));
		}

		if(!AppStrFn.replaceNull(reportVisible).equals("Y")){
			menu_icon1.setImageResource(getResources().
					getIdentifier("webrep_d","drawable",getPackageName()));
		}
	}

	/**
	 * Each mode change clears both lists before the request. The menu is rebuilt from the
	 * response, or shown empty when the request fails, and an unknown type does nothing.
	 */
	private void volley_action(String type){
		if(type.equals("mnu")){
			headerList.clear();
			childList.clear();
			buttonImg(type);
			view_action();
		}
		else if(type.equals("dbmnu")){
			headerList.clear();
			childList.clear();
			buttonImg(type);
			dbmnu_view_action();
		}
		else if(type.equals("reportmnu")){
			headerList.clear();
			childList.clear();
			buttonImg(type);
			report_view_action();
		}
	}

	/**
	 * Reads the intent extras and looks up the views that buttonImg and progressBarVisible use
	 * during the first request.
	 */
	private void findViewsById()
	{
	 /*get Intent value from Activity*/
        // The launching intent must carry extras; orgUrl and contextPath are needed to build every
        // request URL.
        Bundle bundle = getIntent().getExtras();
        orgUrl  = bundle.getString("orgUrl");
		contextPath  = bundle.getString("contextPath");
		screenType   = bundle.getString("screenType");
		orgdbVisible = bundle.getString("orgdbVisible");
		reportVisible = bundle.getString("reportVisible");

		menu_icon  = findViewById(getResources().
				getIdentifier("menu_icon","id",getPackageName()));
		menu_icon1  = findViewById(getResources().
				getIdentifier("menu_icon1","id",getPackageName()));
		menu_icon2  = findViewById(getResources().
				getIdentifier("menu_icon2","id",getPackageName()));
		menuBarTitle = findViewById(getResources().
				getIdentifier("menu_title","id",getPackageName()));
		spinner= findViewById(getResources().
				getIdentifier("progressBarL","id",getPackageName()));
		// Hidden at start; progressBarVisible shows it while each request runs.
		spinner.setVisibility(View.GONE);
	}

	/**
	 * The main-menu button always gets a listener; the report and dashboard buttons get one only
	 * when their flag is exactly "Y".
	 */
	private void buttonAction(){
		// Clearing the other two backgrounds leaves only the pressed button with one set;
		// selectedIcon is updated after the request is queued.
		menu_icon.setOnClickListener(v -> {
			if(!selectedIcon.equals("mnu")){
				volley_action("mnu");
				menu_icon1.setBackground(null);
				menu_icon2.setBackground(null);
				selectedIcon="mnu";
			}
		});

		if(AppStrFn.replaceNull(reportVisible).equals("Y")){
			menu_icon1.setOnClickListener(v -> {
				if(!selectedIcon.equals("reportmnu")){
					volley_action("reportmnu");
					menu_icon.setBackground(null);
					menu_icon2.setBackground(null);
					selectedIcon="reportmnu";
				}
			});
		}

		if(AppStrFn.replaceNull(orgdbVisible).equals("Y")){
			menu_icon2.setOnClickListener(v -> {
				if(!selectedIcon.equals("dbmnu")){
					volley_action("dbmnu");
					menu_icon.setBackground(null);
					menu_icon1.setBackground(null);
					selectedIcon ="dbmnu";
				}
			});
		}
	}

	/**
	 * Runs once, after the first main-menu answer, because it needs jsonlb, the image names, the
	 * user codes and the content page that the answer stored in fields.
	 */
	private void setPageStyle(){
		header_menu  = findViewById(getResources().
				getIdentifier("header_menu","id",getPackageName()));
		jmLogo  = findViewById(getResources().
				getIdentifier("jmlogo","id",getPackageName()));
		myProfile = findViewById(getResources().
				getIdentifier("myProfile","id",getPackageName()));
		usrDetail = findViewById(getResources().
				getIdentifier("usrDetail","id",getPackageName()));

		// Header view 0 of the navigation view holds the logout button and the three label views
		// that jsonlb keys L01 to L04 fill.
		logout = navigationView.getHeaderView(0).findViewById(
				getResources().getIdentifier("L01","id",getPackageName()));
		mnuLB = navigationView.getHeaderView(0).findViewById(
				getResources().getIdentifier("L02","id",getPackageName()));
		dbLB = navigationView.getHeaderView(0).findViewById(
				getResources().getIdentifier("L03","id",getPackageName()));
		reportLB = navigationView.getHeaderView(0).findViewById(
				getResources().getIdentifier("L04","id",getPackageName()));

		logout.setText(AppStrFn.replaceNull(jsonlb,"L01"));
		mnuLB.setText(AppStrFn.replaceNull(jsonlb,"L02"));
		dbLB.setText(AppStrFn.replaceNull(jsonlb,"L03"));
		reportLB.setText(AppStrFn.replaceNull(jsonlb,"L04"));

		header_menu.setBackgroundResource(getResources().
				getIdentifier("web_mh_gradient_bg","drawable",getPackageName()));
		// Text sizes are given in points (COMPLEX_UNIT_PT).
		usrDetail.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
		logout.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);
		menuBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);
		usrDetail.setTextColor(getResources().
				getColor(getResources().getIdentifier("colorTitle","color",getPackageName())));
		logout.setTextColor(getResources().
				getColor(getResources().getIdentifier("colorTitle","color",getPackageName())));
		menuBarTitle.setTextColor(getResources().
				getColor(getResources().getIdentifier("colorTitle","color",getPackageName())));

		// The logo URL joins contextPath, the image servlet, imgPath and fileName; for example,
		// imgPath "img" and fileName "logo.png" load contextPath +
		// "/ImageView.iv?filePath=img/logo.png".
		if(!AppStrFn.isNull(AppStrFn.replaceNull(imgPath))
				&& !AppStrFn.isNull(AppStrFn.replaceNull(fileName))){
			Picasso.with(this).load(contextPath
					+ "/ImageView.iv?filePath="+AppStrFn.replaceNull(imgPath)+"/"
					+AppStrFn.replaceNull(fileName)).into(jmLogo);
		}

		// The profile picture uses the same imgPath folder and is cropped to a circle by
		// ImageCircle, with a circle-shaped drawable set as its background.
		if(!AppStrFn.isNull(AppStrFn.replaceNull(usrLogo))){
			myProfile.setBackground(getResources().getDrawable(getResources().
					getIdentifier("jmo_img_circle_shape","drawable",getPackageName())));
			Picasso.with(this).load(contextPath
					+ "/ImageView.iv?filePath="+AppStrFn.replaceNull(imgPath)+"/"
					+AppStrFn.replaceNull(usrLogo)).transform(new ImageCircle()).into(myProfile);
		}

		usrDetail.setText(usrCode+"::"+orgutCode);

		/*set default text*/
		if(logout.getText().toString().equals("")){
			logout.setText("Logout");
		}
		// mnulb is only set here. When the header label is not empty it becomes the main title
		// right away, replacing the "Main Menu" default that buttonImg has already shown.
		if(AppStrFn.isNull(mnulb) && !mnuLB.getText().toString().equals("")){
			mnulb = mnuLB.getText().toString();
			menuBarTitle.setText(AppStrFn.replaceNull(mnulb));/*set main menu title*/
		}
		// dblb and reportlb are only stored here; they appear in the bar title the next time
		// buttonImg runs for their mode.
		if(AppStrFn.isNull(dblb) && !dbLB.getText().toString().equals("")){
			dblb = dbLB.getText().toString();
		}
		if(AppStrFn.isNull(reportlb) && !reportLB.getText().toString().equals("")){
			reportlb = reportLB.getText().toString();
		}
		// Logout is handed to AppSupport.erorrHandle with the "signin" target and the flag "Y".
		logout.setOnClickListener(v -> appSupport.erorrHandle(orgUrl,contextPath,"signin","Y","",FWEB0901T01.this));
		// The profile popup is wired only when there is something to show: header menu entries, or
		// orgpName as a title row.
		if((headerMenuList!= null && headerMenuList.length()>0) ||
				(!AppStrFn.isNull(orgpName))) {
			myProfile.setOnClickListener(this::populateHeaderPopupMenu);
		}
		toolbar.setTitle(AppStrFn.replaceNull(projectTitle));

		/*default load content page*/
		if(!AppStrFn.isNull(contentPage)){
			// The first content page is loaded with false, so the drawer opened in onCreate stays
			// open; a later tap on the logo reloads that page and closes the drawer.
			loadFragment(contentPage,false);
			jmLogo.setOnClickListener(v -> loadFragment(contentPage,true));
		}
	}

	/**
	 * Sends the main-menu request; only this request adds appSessVal=Y, and only its answer
	 * updates the user, image and title fields.
	 */
	private void view_action()
	{
		// Set before the request, so a menu answer that arrives later is drawn only if this is
		// still the current mode.
		menuType = "mnu";
		String inputs ="appType=WEB"
				+"&appSessVal=Y"
				+"&orgUrl="+orgUrl;

		// On the first call enableExpand is still null, so the list is not touched;
		// expandableListView is not yet looked up at that point in onCreate.
		progressBarVisible(true);
		/*Preparing for request */
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
			Request.Method.POST,
			AppSupport.urlFormat(contextPath+view_url,inputs),
			null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response)
				{
					JSONObject modelMap=null,paramMap=null;
					try{
						/*Getting response from server*/
						if(response!= null)
						{
							// Two checks must pass: the top-level status must be "true", and
							// paramMap's status must be "TRUE" with a modelMap present.
							String status = AppStrFn.replaceNull(response, "status");
							// The lists were already cleared by volley_action, so
							// populateExpandableList shows an empty menu before the redirect and
							// message go to erorrHandle; getString throws if "redirect" or "amsg"
							// is missing, and that lands in the catch below.
							if(!status.equals("true")) {
								populateExpandableList();
								String redirectMsg = AppStrFn.replaceNull(
										response.getString("redirect"));
								String amsg = AppStrFn.replaceNull(response.getString("amsg"));
								appSupport.erorrHandle(orgUrl, contextPath,
										redirectMsg, "", amsg, FWEB0901T01.this);
							}
							else{
								modelMap = (JSONObject)AppStrFn.hasObject(response,"modelMap");
								paramMap = (JSONObject)AppStrFn.hasObject(response,"paramMap");
								String eStatus = AppStrFn.replaceNull(paramMap, "status");
								if(eStatus.equals("TRUE") && modelMap!=null) {
									jsonlb = (JSONObject)AppStrFn.hasObject(modelMap,"jsonlb");
									// orgUrl is replaced by the server's value, so every later
									// request and fragment uses it.
									orgUrl = AppStrFn.replaceNull(response, "orgUrl");
									orgutCode = AppStrFn.replaceNull(response, "orgutCode");
									usrCode = AppStrFn.replaceNull(response, "usrCode");
									usrlhCode = AppStrFn.replaceNull(response, "usrlhCode");
									imgPath = AppStrFn.replaceNull(response, "imgPath");
									fileName = AppStrFn.replaceNull(response, "fileName");
									usrLogo = AppStrFn.replaceNull(response, "usrLogo");
									projectTitle = AppStrFn.replaceNull(response, "projectTitle");
									contentPage = AppStrFn.replaceNull(response, "contentPage");
									orgpName = AppStrFn.replaceNull(response, "orgpName");

									/*header menu list*/
									headerMenuList = new JSONArray(AppStrFn.replaceNull(
											modelMap, "allHeadMenu"));

									/*left side menu*/
									JSONArray jsonmenuList = new JSONArray(AppStrFn.replaceNull(
											modelMap, "allWEB0901"));
									// The listener already runs on the main thread, so this lambda
									// runs at once, before the finally block clears modelMap. An
									// answer that arrives after another mode was asked for leaves
									// that mode's list alone.
									if(menuType.equals("mnu")) runOnUiThread(() -> {
										prepareMenuData(jsonmenuList);
										populateExpandableList();
									});
								}else{
									// If paramMap has no amsg, a fixed retry message is sent to
									// erorrHandle instead.
									String redirectpage = AppStrFn.replaceNull(response,"redirect");
									String msgval = AppStrFn.replaceNull(paramMap,"amsg");
									msgval = (msgval.equals("")) ?"Retry, modelMap value as empty...":msgval;
									appSupport.erorrHandle(orgUrl,contextPath,redirectpage,"",msgval,FWEB0901T01.this);
								}
							}
						}
						else{
							// A null body also shows the empty menu and is reported to erorrHandle
							// with "nullJSON".
							populateExpandableList();
							String msgval = "Not get the page value...";
							appSupport.erorrHandle(orgUrl,contextPath,"nullJSON","",msgval,FWEB0901T01.this);
						}
					}
					catch(Exception e) {
						// Any parse failure, including a missing key read with getString, ends
						// here with only a toast; the code after the finally block still runs.
						e.printStackTrace();
						Toast.makeText(FWEB0901T01.this,
								"Exception in redirect response..",Toast.LENGTH_SHORT).show();
					}
					finally{
						// Cleanup of the two maps happens on every path, after the runOnUiThread
						// lambda has already taken its own parsed copy of the menu array.
						if (modelMap != null && modelMap.length() > 0) {
							AppStrFn.removeJson(modelMap);
						}
						if (paramMap != null && paramMap.length() > 0) {
							AppStrFn.removeJson(paramMap);
						}
					}
					// Runs after every answer the listener handles, good or bad, so the progress
					// bar always goes away.
					progressBarVisible(false);
					// enableExpand doubles as a run-once flag: the first main-menu answer sets it
					// and styles the page, and from then on progressBarVisible also disables the
					// list while loading.
					if(AppStrFn.isNull(enableExpand)){
						enableExpand="Y";
						setPageStyle();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The lists were cleared before the request, so a network failure leaves an
					// empty menu and a toast.
					progressBarVisible(false);
					populateExpandableList();
					Toast.makeText(FWEB0901T01.this,
							"Fail to get webmnu Menu data..",Toast.LENGTH_SHORT).show();
				}
			}
		);
		// The queue is created lazily on the first call and shared by all three request types.
		if(queue==null) queue= Volley.newRequestQueue(this);
		queue.add(jsonObjReq);
	}

	/*AllWEB1301 list*/
	private void dbmnu_view_action()
	{
		// Dashboard request: the same flow as view_action, but it posts to dbview_url and builds
		// the menu from modelMap's allWEB1301 with prepareDBMenuData.
		progressBarVisible(true);
		menuType = "dbmnu";
		String inputs ="appType=WEB"
				+"&orgUrl="+orgUrl;
		/*Preparing for request */
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
			Request.Method.POST,
			AppSupport.urlFormat(contextPath + dbview_url, inputs),
				null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					JSONObject modelMap=null,paramMap=null;
					try{
						/*Getting response from server*/
						if(response!= null)
						{
							// The same two-level status check as the main menu: top-level "true",
							// then paramMap "TRUE" with modelMap present.
							String status = AppStrFn.replaceNull(response, "status");
							if(!status.equals("true")) {
								populateExpandableList();
								String redirectMsg = AppStrFn.replaceNull(
										response.getString("redirect"));
								String amsg = AppStrFn.replaceNull(response.getString("amsg"));
								appSupport.erorrHandle(orgUrl, contextPath,
										redirectMsg, "", amsg, FWEB0901T01.this);
							}
							else{
								modelMap = (JSONObject)AppStrFn.hasObject(response,"modelMap");
								paramMap = (JSONObject)AppStrFn.hasObject(response,"paramMap");
								String eStatus = AppStrFn.replaceNull(paramMap, "status");
								if(eStatus.equals("TRUE") && modelMap!=null) {
									// Only orgUrl is refreshed from this answer; the user and
									// image fields stay as the main-menu answer left them.
									orgUrl = AppStrFn.replaceNull(response, "orgUrl");

									/*dashboard menu list*/
									JSONArray jsonmenuList = new JSONArray(
											modelMap.getString("allWEB1301"));
									// A dashboard answer that arrives after the user has switched
									// modes is dropped, so the other mode's list is not
									// overwritten.
									if(menuType.equals("dbmnu")) runOnUiThread(() -> {
												prepareDBMenuData(jsonmenuList);
												populateExpandableList();
									});
								}else{
									// On a failed status the empty, already cleared menu is drawn
									// before erorrHandle gets the redirect and message.
									populateExpandableList();
									String redirectpage = AppStrFn.replaceNull(response.getString("redirect"));
									String msgval = AppStrFn.replaceNull(paramMap,"amsg");
									msgval = (msgval.equals("")) ?"Retry, modelMap value as empty...":msgval;
									appSupport.erorrHandle(orgUrl, contextPath,
											redirectpage, "", msgval, FWEB0901T01.this);
								}
							}
						}
						else{
							populateExpandableList();
							String msgval = "Not get the page value...";
							appSupport.erorrHandle(orgUrl,contextPath,"nullJSON",
									"",msgval,FWEB0901T01.this);
						}
					}
					catch(Exception e) {
						e.printStackTrace();
						Toast.makeText(FWEB0901T01.this,
								"Exception in redirect response..",Toast.LENGTH_SHORT).show();
					}
					finally{
						if (modelMap != null && modelMap.length() > 0) {
							AppStrFn.removeJson(modelMap);
						}
						if (paramMap != null && paramMap.length() > 0) {
							AppStrFn.removeJson(paramMap);
						}
					}
					// Unlike view_action, this listener never calls setPageStyle, so the header is
					// styled only after the main-menu answer.
					progressBarVisible(false);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure leaves the cleared menu empty and shows a toast naming the
					// dashboard menu.
					progressBarVisible(false);
					populateExpandableList();
					Toast.makeText(FWEB0901T01.this,
							"Fail to get Webdbmnu Menu data..",Toast.LENGTH_SHORT).show();
				}
			}
		);
		if(queue==null) queue= Volley.newRequestQueue(this);
		queue.add(jsonObjReq);
	}

	/**
	 * Report request: it posts to the same path as the main menu without appSessVal and reads
	 * modelMap's webReportList, which is grouped the same way as the main menu.
	 */
	private void report_view_action()
	{
		progressBarVisible(true);
		menuType = "reportmnu";
		String inputs ="appType=WEB"
				+"&orgUrl="+orgUrl;

		/*Preparing for request */
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
			Request.Method.POST,
			AppSupport.urlFormat(contextPath + view_url, inputs),
				null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					JSONObject modelMap=null,paramMap=null;
					try{
						/*Getting response from server*/
						if(response!= null)
						{
							String status = AppStrFn.replaceNull(response, "status");
							if(!status.equals("true")) {
								populateExpandableList();
								String redirectMsg = AppStrFn.replaceNull(
										response.getString("redirect"));
								String amsg = AppStrFn.replaceNull(response.getString("amsg"));
								appSupport.erorrHandle(orgUrl, contextPath,
										redirectMsg, "", amsg, FWEB0901T01.this);
							}
							else{
								// Same status checks as the other two listeners; only the modelMap
								// key and the mode check differ.
								modelMap = (JSONObject)AppStrFn.hasObject(response,"modelMap");
								paramMap = (JSONObject)AppStrFn.hasObject(response,"paramMap");
								String eStatus = AppStrFn.replaceNull(paramMap, "status");
								if(eStatus.equals("TRUE") && modelMap!=null) {
									orgUrl = AppStrFn.replaceNull(response, "orgUrl");

									/*Report menu list*/
									JSONArray jsonmenuList = new JSONArray(
											modelMap.getString("webReportList"));
									// The report answer is drawn only if the report mode is still
									// current when it arrives.
									if(menuType.equals("reportmnu")) runOnUiThread(() ->{
										prepareMenuData(jsonmenuList);
										populateExpandableList();
									});
								}else{
									// On a failed status the empty menu is drawn and erorrHandle
									// gets the redirect and amsg, or the fixed retry text.
									populateExpandableList();
									String redirectpage = AppStrFn.replaceNull(response.getString("redirect"));
									String msgval = AppStrFn.replaceNull(paramMap,"amsg");
									msgval = (msgval.equals("")) ?"Retry, modelMap value as empty...":msgval;
									appSupport.erorrHandle(orgUrl, contextPath,
											redirectpage, "", msgval, FWEB0901T01.this);
								}
							}
						}
						else{
							populateExpandableList();
							String msgval = "Not get the page value...";
							appSupport.erorrHandle(orgUrl,contextPath,"nullJSON",
									"",msgval,FWEB0901T01.this);
						}
					}
					catch(Exception e) {
						e.printStackTrace();
						Toast.makeText(FWEB0901T01.this,
								"Exception in redirect response..",Toast.LENGTH_SHORT).show();
					}
					finally{
						if (modelMap != null && modelMap.length() > 0) {
							AppStrFn.removeJson(modelMap);
						}
						if (paramMap != null && paramMap.length() > 0) {
							AppStrFn.removeJson(paramMap);
						}
					}
					// The progress bar is hidden whether the answer was used, refused or threw.
					progressBarVisible(false);

				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The menu stays empty and a toast names the report menu.
					progressBarVisible(false);
					populateExpandableList();
					Toast.makeText(FWEB0901T01.this,
							"Fail to get Webreportmnu Menu data..",Toast.LENGTH_SHORT).show();
				}
			}
		);
		if(queue==null) queue= Volley.newRequestQueue(this);
		queue.add(jsonObjReq);
	}

	/*prepareListData*/
	private void prepareMenuData(JSONArray jObjectArr) {
		// Turns a flat array of rows into groups, starting a new group each time NAME differs from
		// the row before; for example, NAME values A,A,B give groups A (two children) and B (one
		// child), while A,B,A give three groups, because only neighbouring rows are compared.
		JSONObject jsonData = null;
		try { 
			// Clearing again here means a rebuild never adds to entries left by an earlier answer.
			headerList.clear();
			childList.clear();
			// A placeholder; the first row with a non-empty NAME starts a real group, and the
			// placeholder is never stored because its child list is still empty.
			MenuModel menuModel = new MenuModel();
			List<MenuModel> submenuLists=new ArrayList<>();
			String masterType = "",menuName="",menuTitle="",linkValue="";

			int jLen = jObjectArr.length();
			for(int i=0; i < jLen; i++){
				jsonData = jObjectArr.getJSONObject(i);
				menuName = AppStrFn.replaceNull(jsonData, "NAME");
				menuTitle = AppStrFn.replaceNull(jsonData, "TITLE");
				/*page link value*/
				linkValue = AppStrFn.replaceNull(jsonData, "LINK_VALUE");
				
				// On a change of name the finished group's children are stored under its model
				// before a new model and list are started.
				if (!masterType.equals(menuName)){
					if(submenuLists.size()>0) {
						childList.put(menuModel, submenuLists);
					}
					menuModel = new MenuModel(menuName, "",true, true,"");
					headerList.add(menuModel);
					submenuLists=new ArrayList<MenuModel>();
				}
				// Each row becomes one child, with its LINK_VALUE URL-encoded as the page link
				// passed to loadFragment.
				MenuModel menuModelChild = new MenuModel(menuTitle,"",false, false,
						AppStrFn.UrlEncode(linkValue)); 
				submenuLists.add(menuModelChild);

				// The last group has no following name change, so it is stored when the final row
				// is reached; an empty array leaves both lists empty.
				if(i==jLen-1){
					if(submenuLists.size()>0) {
						childList.put(menuModel, submenuLists);
					}
				}
				masterType = menuName;
			}
        } 
		catch(Exception e) 
		{
			// If a row fails to parse, the groups finished before it stay in the lists, but the
			// group being built is not stored in childList.
			e.printStackTrace();
			Toast.makeText(FWEB0901T01.this,
					"Exception in prepareMenuData..",Toast.LENGTH_SHORT).show();
		}
		finally{
			if (jsonData != null && jsonData.length() > 0) {
				AppStrFn.removeJson(jsonData);
			}
		}
    }

	/**
	 * Same grouping as prepareMenuData, but keyed on DB_GROUP, and each child's link is built from
	 * the row's ORGKPI_CODE and TITLE.
	 */
	private void prepareDBMenuData(JSONArray jObjectArr) {
		JSONObject jsonData = null;
		try {
			headerList.clear();
			childList.clear();
			MenuModel menuModel = new MenuModel();
			List<MenuModel> submenuLists=new ArrayList<>();
			String masterType = "",menuName="",menuTitle="",linkValue="";

			int jLen = jObjectArr.length();
			for(int i=0; i < jLen; i++){
				jsonData = jObjectArr.getJSONObject(i);
				menuName = AppStrFn.replaceNull(jsonData, "DB_GROUP");
				menuTitle = AppStrFn.replaceNull(jsonData, "TITLE");
				/*dashboard page link*/
				linkValue = "jsp/T01.CTLWEB130101.View.jmo?"+"orgkpiCode="+AppStrFn.replaceNull(jsonData,"ORGKPI_CODE")
						+"&title="+AppStrFn.UrlEncode(menuTitle);

				if (!masterType.equals(menuName)){
					if(submenuLists.size()>0) {
						childList.put(menuModel, submenuLists);
					}
					menuModel = new MenuModel(menuName, "",true, true,"");
					headerList.add(menuModel);
					submenuLists=new ArrayList<MenuModel>();
				}
				// The link is URL-encoded as a whole after the title was already encoded; for
				// example, ORGKPI_CODE "K1" and TITLE "Sales" give
				// jsp/T01.CTLWEB130101.View.jmo?orgkpiCode=K1&title=Sales before that outer
				// encoding.
				MenuModel menuModelChild = new MenuModel(menuTitle,"",false, false,
						AppStrFn.UrlEncode(AppStrFn.replaceNull(linkValue)));

				submenuLists.add(menuModelChild);

				if(i==jLen-1){
					if(submenuLists.size()>0) {
						childList.put(menuModel, submenuLists);
					}
				}
				masterType = menuName;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(FWEB0901T01.this,
					"Exception in prepareMenuData..",Toast.LENGTH_SHORT).show();
		}
		finally{
			if (jsonData != null && jsonData.length() > 0) {
				AppStrFn.removeJson(jsonData);
			}
		}
	}

    /**
     * Called after every answer, good or bad, so the list always shows the current contents of
     * headerList and childList.
     */
    private void populateExpandableList() {
    	// A new adapter is made each time instead of updating the old one; it gets the same list
    	// and map objects that later clicks read.
    	expandableListAdapter = new AppMenuAdapter(this,headerList,childList,"Arrow","WEB");
        expandableListView.setAdapter(expandableListAdapter);
		// Every group is expanded at once, so all children are visible without tapping.
		for(int i=0; i<expandableListView.getExpandableListAdapter().getGroupCount();i++)
            expandableListView.expandGroup(i);
		// A group that is marked as a group but has no children acts as a link: its url is loaded
		// and true stops the list from expanding or collapsing it; any other group keeps the
		// default behaviour.
		expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
			if(headerList.get(groupPosition).isGroup
					&& !headerList.get(groupPosition).hasChildren) {
				loadFragment(headerList.get(groupPosition).url, true);
				return true;
			}
			return false;
		});

		// Only children whose url is not empty open a page; the others return false and nothing
		// happens.
		expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
			if (childList.get(headerList.get(groupPosition)) != null) {
				MenuModel model = childList.get(headerList.get(groupPosition)).get(childPosition);
				if (model.url.length() > 0) {
					// The span colours the whole menu name; it is applied only when the row's
					// first child is a TextView.
					SpannableString spannableString = new SpannableString(model.menuName);
					// Set the desired color for the text
					int textColor = Color.parseColor("#2d9dd6");
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
					// Apply the ForegroundColorSpan to the whole menu name
					spannableString.setSpan(colorSpan, 0, model.menuName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (v instanceof LinearLayout) {
						LinearLayout linearLayout = (LinearLayout) v;
						// Ensure linearLayout has a TextView as its child (assuming it's the first child)
						if (linearLayout.getChildCount() > 0 && linearLayout.getChildAt(0) instanceof TextView) {
							// The previous row is set back to plain text by giving it its own
							// string, which drops the colour span; then the new row gets the
							// coloured text.
							TextView newTextView = (TextView) linearLayout.getChildAt(0);
							// Revert the previously clicked TextView to its original state
							if (lastClickedTextView != null) {
								// Restore the original text of the previously clicked TextView
								lastClickedTextView.setText(lastClickedTextView.getText().toString());
							}

							// Apply the new color and text to the newly clicked TextView
							newTextView.setText(spannableString);

							// Update the lastClickedTextView reference
							lastClickedTextView = newTextView;
						}
					}
					// true marks the click as handled after the page load is requested.
					loadFragment(model.url, true);
					return true;
				}
			}
			return false;
		});
    }
    
    /**
     * While loading, the spinner is shown and, once the first main-menu answer has set
     * enableExpand, the list is disabled so no item can be tapped mid-request.
     */
    private void progressBarVisible(Boolean visibleType){
    	if(visibleType){
			spinner.setVisibility(View.VISIBLE);
			if(!AppStrFn.isNull(enableExpand)) {
				expandableListView.setEnabled(false);
			}
		}else{
			spinner.setVisibility(View.GONE);
			if(!AppStrFn.isNull(enableExpand)) {
				expandableListView.setEnabled(true);
			}
		}
    }

	@Override
	protected void onDestroy() {
		// Stopping the queue on destroy keeps queued requests from delivering into a finished
		// activity.
		if(queue!=null) queue.stop();
		super.onDestroy();
	}

	 /* Used to loadFragment */
	private void loadFragment(String linkValue,Boolean canDrawerClose) { 		
		// While FFDN0001T01.pageloading is set the request is refused with a "Please Wait..."
		// toast, so a new page cannot replace one still loading.
		if (!FFDN0001T01.pageloading){
			/*Passing the parameters to fragment FFDN0001T01.java*/
			Fragment newFragment;
			// The fragment is created from its class name by AppSupport.convertFragment and
			// receives the connection, user and page values as arguments.
			newFragment = appSupport.convertFragment("jmo.fdn.FFDN0001T01");
			Bundle bundle = new Bundle();
			bundle.putString("orgUrl", orgUrl);
			bundle.putString("contextPath", contextPath);
			bundle.putString("usrlhCode", usrlhCode);
			bundle.putString("linkValue", AppStrFn.replaceNull(linkValue));
			bundle.putString("screenType", screenType);
			bundle.putString("projectTitle", projectTitle);
			newFragment.setArguments(bundle);
			int framelayoutId = getResources().getIdentifier("content_frame", "id", getPackageName());
			// The content frame is replaced without adding to the back stack; the back key goes to
			// FFDN0001T01.goBack instead.
			fragmentManager.beginTransaction().
					replace(framelayoutId, newFragment).commit();

			// Menu and popup clicks pass true so the drawer closes; the first automatic content
			// load passes false.
			if (canDrawerClose) {
				final DrawerLayout drawer = findViewById(getResources().
						getIdentifier("drawer_layout","id",getPackageName()));
				drawer.closeDrawer(GravityCompat.START);
			}
		}
		else {
			Toast.makeText(context, "Please Wait...", Toast.LENGTH_SHORT).show();
		}
	} 
	
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
		// Returning false leaves navigation-view menu items unhandled.
		return false;
    }
    @Override
    public void onBackPressed() {
		final DrawerLayout drawer = findViewById(getResources().
				getIdentifier("drawer_layout","id",getPackageName()));
		// Back first closes an open drawer; otherwise it goes back in the fragment's own history
		// if it can, and does nothing more, since super.onBackPressed is never called.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else{
		    if (FFDN0001T01.canGoBack()) {
		    	FFDN0001T01.goBack();	        
		    }
		}
    }

	/*Used for header popup*/
	private void populateHeaderPopupMenu(View view) {
		// Builds the profile popup from headerMenuList and orgpName each time the profile image is
		// tapped.
		try{
			int wrapperId = getResources().
					getIdentifier("webHeaderPopup","style",getPackageName());
			ContextThemeWrapper wrapper = new ContextThemeWrapper(this,wrapperId);
			PopupMenu popup = new PopupMenu(wrapper,myProfile);

			// setGravity is only available from API 23 (M), so older devices keep the default
			// placement.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				popup.setGravity(Gravity.RIGHT);
			}
			for (int i = 0;i<headerMenuList.length();i++){
				jsonHeader = headerMenuList.getJSONObject(i);
				// Item ids start at 1 so that id 0 is left for the orgpName title row; for
				// example, the third entry gets id 3 and maps back to index 2.
				popup.getMenu().add(0,i+1,
						0,AppStrFn.replaceNull(jsonHeader, "TITLE")); // 0-order
			}
			/*Add orgpName as title*/
			if(!AppStrFn.isNull(orgpName)) {
				SpannableString s = new SpannableString(orgpName);
				int colorVal = getResources().
						getColor(getResources().getIdentifier("menuTitle","color",getPackageName()));
				ForegroundColorSpan fcs= new ForegroundColorSpan(colorVal);
				// The orgpName row is centred and coloured with the menuTitle colour so that it
				// reads as a title.
				s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0,s.length(),0);
				s.setSpan(fcs, 0, s.length(), 0);
				popup.getMenu().add(0, 0, 0, s);
			}
			popup.setOnMenuItemClickListener(item -> {
				// The title row (id 0) does nothing when tapped; true is still returned, so the
				// click counts as handled.
				if(item.getItemId()!=0) {
					try {
						jsonHeader = headerMenuList.getJSONObject(item.getItemId() - 1);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					// An entry without a LINK_VALUE shows a toast instead of loading a page.
					if (!AppStrFn.isNull(jsonHeader, "LINK_VALUE")) {
						loadFragment(AppStrFn.replaceNull(jsonHeader,"LINK_VALUE"),true);
					} else {
						Toast.makeText(context, "Page url is empty...",Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			});
			//displaying the popup
			popup.show();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Toast.makeText(context, "Exception in HeaderPopupMenu...", Toast.LENGTH_SHORT).show();
		}
	}
}
