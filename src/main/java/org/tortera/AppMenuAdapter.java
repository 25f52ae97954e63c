/*
 * Feeds an ExpandableListView a two-level menu: group rows come from listDataHeader, and each
 * group's rows come from listDataChild, looked up by the header MenuModel itself. getGroupView and
 * getChildView inflate their layouts and find their TextViews by resource names resolved at
 * runtime with getIdentifier. They then style the label from two strings fixed at construction:
 * headerView selects arrow-style or plain, and screenType selects PRODUCT, WEB or default. Because
 * those strings never change, every row of one adapter takes the same branch. Sizes in dp are
 * converted to pixels for the current display density, and margins go through
 * AppSupport.setMargin.
 */
package org.tortera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AppMenuAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<MenuModel> listDataHeader;
    /**
     * Keyed by the header MenuModel object, so lookups depend on MenuModel's equals and hashCode.
     * A header with no entry here has no children.
     */
    private HashMap<MenuModel, List<MenuModel>> listDataChild;
    /**
     * Only "Arrow" and "removeArrow" enable the arrow-style branches, and "removeArrow" also
     * narrows the side padding; it is compared with equals, so it must not be null.
     */
    private String headerView;
    /**
     * Chooses PRODUCT, WEB or default styling; it is compared with equals, so it must not be null.
     */
    private String screenType;

    /**
     * Keeps the caller's list and map references, so later changes to them show after the list is
     * told the data changed.
     */
    public AppMenuAdapter(Context context, List<MenuModel> listDataHeader, HashMap<MenuModel, List<MenuModel>> listDataChild, String headerView, String screenType) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.headerView = headerView;
        this.screenType = screenType;
    }

    @Override
    public boolean hasStableIds() {
        // Ids below are plain positions, which shift whenever items are inserted or removed, so
        // they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosititon) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header missing from the map counts as empty instead of failing; for example, a group
        // present in listDataHeader but absent from listDataChild shows with zero children.
        if (this.listDataChild.get(this.listDataHeader.get(groupPosition)) == null)
            return 0;
        else
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public MenuModel getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public MenuModel getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the position within its own group only, so children of different groups
        // share ids such as 0.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = getGroup(groupPosition).menuName;

        // A recycled convertView is restyled in place; only a null one is inflated, and it is
        // inflated with no parent.
        if (convertView == null) {

            int inflatlistHeader = context.getResources().getIdentifier("ffdn0605t01", "layout", context.getPackageName());

            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(inflatlistHeader, null);

        }

        // The label id is resolved by name on every bind, for both new and recycled rows.
        int lblListHeadeId = context.getResources().getIdentifier("lblListHeader", "id", context.getPackageName());

        TextView lblListHeader = convertView
                .findViewById(lblListHeadeId);

        // Arrow-style headers get 7 dp normal-weight text first, then styling for the screen type.
        if (headerView.equals("Arrow") || headerView.equals("removeArrow")) {
            lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
            lblListHeader.setTypeface(null, Typeface.NORMAL);
            if (this.screenType.equals("PRODUCT")) {
                // A bordered background drawn behind the label only, separate from the row color;
                // the stroke width and corner radius are raw pixels, not dp.
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(parent.getResources().getColor(context.getResources().getIdentifier("titleBackgound", "color", context.getPackageName())));
                shape.setStroke(1, parent.getResources().getColor(context.getResources().getIdentifier("titleBorder", "color", context.getPackageName())));
                shape.setCornerRadius(1f);

                convertView.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("menuBackgound", "color", context.getPackageName())));
                lblListHeader.setTextColor(Color.parseColor("#ffffff"));
                lblListHeader.setTypeface(null, Typeface.NORMAL);
                lblListHeader.setBackground(shape);

                // For example, at density 2.0 this gives a 20 px top margin and 14 px left and
                // right margins.
                int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, parent.getResources().getDisplayMetrics());
                int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, parent.getResources().getDisplayMetrics());

                AppSupport.setMargin(lblListHeader, leftRightMargin, leftRightMargin, topMargin, 0);

                // The cast requires the label's parent in the inflated header layout to be a
                // LinearLayout. The fixed height comes from the expandheader_height dimen.
                LayoutParams lp = (LayoutParams) lblListHeader.getLayoutParams();
                lp.height = parent.getResources().getDimensionPixelSize(context.getResources().getIdentifier("expandheader_height", "dimen", context.getPackageName()));

                lblListHeader.setLayoutParams(lp);

                int paddingLeftRight;
                // removeArrow uses 5 dp of side padding against 23 dp otherwise; at density 3.0
                // that is 15 px against 69 px.
                if (this.headerView.equals("removeArrow")) {
                    paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
                } else {
                    paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, parent.getResources().getDisplayMetrics());
                }
                lblListHeader.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);

            } else if (this.screenType.equals("WEB")) {

                // WEB headers take their height from web_expandheader_height instead and keep
                // their inflated background.
                LayoutParams lp = (LayoutParams) lblListHeader.getLayoutParams();
                lp.height = parent.getResources().getDimensionPixelSize(context.getResources().getIdentifier("web_expandheader_height", "dimen", context.getPackageName()));
                lblListHeader.setLayoutParams(lp);

                lblListHeader.setTypeface(null, Typeface.BOLD);
                lblListHeader.setTextColor(parent.getResources().getColor(context.getResources().getIdentifier("colorTitle", "color", context.getPackageName())));

                int paddingLeftRight;
                // Padding is 12 dp for removeArrow and 30 dp for Arrow, wider than the PRODUCT
                // values.
                if (this.headerView.equals("removeArrow")) {
                    paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                } else {
                    paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, parent.getResources().getDisplayMetrics());
                }
                lblListHeader.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
            } else {
                // Other screen types keep the inflated colors and height and only receive the same
                // 5 or 23 dp padding as PRODUCT.
                int paddingLeftRight;
                if (this.headerView.equals("removeArrow")) {
                    paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
                } else {
                    paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, parent.getResources().getDisplayMetrics());
                }
                lblListHeader.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
            }

        } else if (this.screenType.equals("PRODUCT")) {
            lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);

            convertView.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("menuBackgound", "color", context.getPackageName())));
            lblListHeader.setTextColor(parent.getResources().getColor(context.getResources().getIdentifier("headerTextColor", "color", context.getPackageName())));
            lblListHeader.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("buttonText", "color", context.getPackageName())));
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, parent.getResources().getDisplayMetrics());
            int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, parent.getResources().getDisplayMetrics());

            // A 1 dp gap below each header.
            AppSupport.setMargin(lblListHeader, leftRightMargin, leftRightMargin, 0, bottomMargin);

            int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
            lblListHeader.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);

        } else {
            lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
            int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
            lblListHeader.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        }
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        String childText = getChild(groupPosition, childPosition).menuName;

        if (convertView == null) {

            // Same inflation pattern as the header, but with the child layout.
            int inflatChild = context.getResources().getIdentifier("ffdn0606t01", "layout", context.getPackageName());

            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(inflatChild, null);

        }

        int lblListItemId = context.getResources().getIdentifier("lblListItem", "id", context.getPackageName());

        TextView txtListChild = convertView
                .findViewById(lblListItemId);

        // Applied to every child before the branch, so even plain menus get 7 dp text.
        txtListChild.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
        // Children get extra styling only in arrow-style menus; otherwise only the size and the
        // text are set.
        if (headerView.equals("Arrow") || headerView.equals("removeArrow")) {
            if (this.screenType.equals("PRODUCT")) {

                convertView.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("menuBackgound", "color", context.getPackageName())));

                // A new divider is built on each bind, but it is added only when the row holds
                // just its label. A first bind takes the row from 1 to 2 children, and a rebind of
                // that recycled row sees 2 and adds nothing.
                View dividerView = new View(context);
                // At density 2.0 this is 1.2, truncated to 1 px; at 3.0 it is 1.8, also 1 px.
                int lineheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.6f, parent.getResources().getDisplayMetrics());
                LayoutParams lpv = new LayoutParams(LayoutParams.MATCH_PARENT, lineheight);
                // These side margins are raw pixels, not dp.
                lpv.setMargins(20, 0, 20, 0);
                dividerView.setLayoutParams(lpv);
                dividerView.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("dividerColor", "color", context.getPackageName())));

                // The cast requires the child layout's root to be a LinearLayout, since addView
                // and getChildCount run on it.
                LinearLayout containerView = (LinearLayout) convertView;
                if (containerView.getChildCount() == 1) {
                    containerView.addView(dividerView);
                }

                // Zero dp is always 0 px.
                int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, parent.getResources().getDisplayMetrics());
                int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, parent.getResources().getDisplayMetrics());

                // The margins sit on the label rather than the row, so the row's menuBackgound
                // color shows around the filled label.
                AppSupport.setMargin(txtListChild, leftRightMargin, leftRightMargin, 0, bottomMargin);

                int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
                txtListChild.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);

                txtListChild.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("buttonText", "color", context.getPackageName())));
                txtListChild.setTextColor(parent.getResources().getColor(context.getResources().getIdentifier("menuTitle", "color", context.getPackageName())));

            } else if (this.screenType.equals("WEB")) {
                // WEB children get 12 dp side padding and colorTitle text, with no divider or
                // fill.
                int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                txtListChild.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
                txtListChild.setTextColor(parent.getResources().getColor(context.getResources().getIdentifier("colorTitle", "color", context.getPackageName())));

            } else {
                int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                txtListChild.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
            }
        }
        txtListChild.setText(childText);


        return convertView;
    }
}
