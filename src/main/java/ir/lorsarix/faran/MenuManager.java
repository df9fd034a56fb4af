/*
 * Wires the sliding menu's views to the main clip list. Choosing a category, the starred entry or
 * the all-categories entry, or typing a search, reconfigures one shared ClipAdapter, sets it on
 * the list and updates the title text. The category list is collapsed by swapping in an adapter
 * with no rows and expanded by swapping the category adapter back. Setup must run once after the
 * menu layout is attached, because it looks up the menu's views and stores the category list in a
 * static field. The static receiver reads that field to refresh the categories when an update
 * broadcast arrives.
 */
package ir.lorsarix.faran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ir.lorsarix.faran.Adapters.CategoryAdapter;
import ir.lorsarix.faran.Adapters.ClipAdapter;
import ir.lorsarix.faran.ContentStructs.CategoryContent;

public class MenuManager {

    /* * * * * * * * *
     * Static Fields *
     * * * * * * * * */

    public static String UPDATE_CATEGORY_DATA_ACTION = "UpdateCategoryDataAction";

    /**
     * Reports zero rows, so getView is never asked for a row; setting it collapses the category
     * list while its header and footer stay in place.
     */
    static BaseAdapter emptyAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return null;
        }
    };


    /**
     * Static so CategoryUpdateBroadcastReceiver can reach it; null until Setup has run.
     */
    static ListView categoryListView;


    /* * * * * * * * *
     * Setup ...
     * * * * * * * * */

    public static void Setup(final Context context, final SlidingMenu slidingMenu, final ListView clipListView, final TextView categoryTextView) {
        // This is a separate adapter from the one MainActivity sets first; every menu action below
        // reconfigures this one object and sets it on the list again, which makes the list rebuild
        // its rows.
        final ClipAdapter clipAdapter = new ClipAdapter();
        clipAdapter.context = context;

        Typeface byekanPlusBold = Typeface.createFromAsset(slidingMenu.getContext().getAssets(), "fonts/byekan_plus_bold.ttf");
        Typeface byekanRegular = Typeface.createFromAsset(slidingMenu.getContext().getAssets(), "fonts/byekan_regular.ttf");

        categoryListView = (ListView)slidingMenu.findViewById(R.id.menuCategoryListView);
        // The inflater comes from the context passed to Setup, while fonts and views come from the
        // sliding menu's context.
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are added before setAdapter, so the list wraps the adapter in a
        // HeaderViewListAdapter, which the receiver below depends on. They are not selectable, so a
        // tap on them does not reach onItemClick.
        categoryListView.addHeaderView(mInflater.inflate(R.layout.menu_header_layout, null), null, false);
        categoryListView.addFooterView(mInflater.inflate(R.layout.menu_footer_layout, null), null, false);

        final CategoryAdapter categoryAdapter = new CategoryAdapter();

        categoryAdapter.context = slidingMenu.getContext();
        categoryAdapter.Config();
        categoryListView.setAdapter(categoryAdapter);

        final ImageView fleshImageView0 = (ImageView)slidingMenu.findViewById(R.id.menuFleshImageView0);
        final ImageView fleshImageView90 = (ImageView)slidingMenu.findViewById(R.id.menuFleshImageView90);

        ((TextView)slidingMenu.findViewById(R.id.menuCategoryTextView)).setTypeface(byekanPlusBold);
        ((TextView)slidingMenu.findViewById(R.id.menuContactTextView)).setTypeface(byekanPlusBold);
        ((TextView)slidingMenu.findViewById(R.id.menuAboutTextView)).setTypeface(byekanPlusBold);
        ((TextView)slidingMenu.findViewById(R.id.menuHelpTextView)).setTypeface(byekanPlusBold);
        ((TextView)slidingMenu.findViewById(R.id.menuStaredTextView)).setTypeface(byekanPlusBold);

        EditText searchEditText = (EditText)slidingMenu.findViewById(R.id.menuSearchEditText);
        searchEditText.setTypeface(byekanRegular);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position is shifted by one because of the header view
                CategoryContent categoryContent = (CategoryContent)categoryAdapter.getItem(position-1);

                clipAdapter.Config(categoryContent.categoryID);
                categoryTextView.setText(categoryContent.categoryTitle);
                clipListView.setAdapter(clipAdapter);
            }

        });

        slidingMenu.findViewById(R.id.menuAboutRelativeLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AboutActivity.class);
                context.startActivity(intent);
            }

        });

        View helpRelativeLayout = slidingMenu.findViewById(R.id.menuHelpRelativeLayout);
        helpRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-developer.example/%D8%AD%D9%85%D8%A7%DB%8C%D8%AA-%D9%85%D8%A7%D9%84%DB%8C/"));
                context.startActivity(intent);
            }

        });
        // The help entry and its divider line are hidden right after the listener is set, so the
        // listener runs only if other code makes the entry visible again.
        helpRelativeLayout.setVisibility(View.GONE);
        slidingMenu.findViewById(R.id.menuHelpLineView).setVisibility(View.GONE);

        View categoryRelativeLayout = slidingMenu.findViewById(R.id.menuCategoryRelativeLayout);
        categoryRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Which of fleshImageView0 and fleshImageView90 is visible records whether the
                // category list is expanded; each tap swaps both the adapter and the two images.
                if(fleshImageView0.getVisibility() == View.VISIBLE) {
                    categoryListView.setAdapter(emptyAdapter);
                    fleshImageView0.setVisibility(View.INVISIBLE);
                    fleshImageView90.setVisibility(View.VISIBLE);
                }
                else {
                    // While the list is collapsed, the receiver finds emptyAdapter and skips the
                    // refresh; setting the category adapter back makes the list read its current
                    // data.
                    categoryAdapter.notifyDataSetChanged();
                    categoryListView.setAdapter(categoryAdapter);
                    fleshImageView90.setVisibility(View.INVISIBLE);
                    fleshImageView0.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every text change reruns the query: non-empty text sets the adapter to all
                // categories and then applies Search to it, while clearing the field returns to
                // the unfiltered list of all categories.
                if(editable != null && editable.length() > 0) {
                    clipAdapter.Config(ClipAdapter.CATEGORY_ALL);
                    clipAdapter.Search(editable.toString());
                    clipListView.setAdapter(clipAdapter);
                    categoryTextView.setText("نتایج جستوجو");
                }
                else {
                    clipAdapter.Config(ClipAdapter.CATEGORY_ALL);
                    clipListView.setAdapter(clipAdapter);
                    categoryTextView.setText("همه دسته ها");
                }
            }
        });

        slidingMenu.findViewById(R.id.menuContactRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(slidingMenu.getContext(), ContactActivity.class));
            }
        });

        slidingMenu.findViewById(R.id.menuAllCategoryRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the list to every category; the text in the search field is left as it
                // is.
                clipAdapter.Config(ClipAdapter.CATEGORY_ALL);
                clipListView.setAdapter(clipAdapter);
                categoryTextView.setText("همه دسته ها");
            }
        });

        slidingMenu.findViewById(R.id.menuStaredRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows clips with the STARED setting and gives the list a matching title.
                clipAdapter.Config(ClipAdapter.STARED);
                clipListView.setAdapter(clipAdapter);
                categoryTextView.setText("پسندیده");
            }
        });

    }


    /* * * * * * * * * * * * *
     * Broadcast Receiver
     * * * * * * * * * * * * */

    public static class CategoryUpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The field is null until Setup has run, so a broadcast arriving earlier does nothing.
            if(categoryListView != null && categoryListView.getAdapter() != null) {
                // the list may hold the empty adapter while the category list is collapsed
                Object wrappedAdapter = ((HeaderViewListAdapter)categoryListView.getAdapter()).getWrappedAdapter();
                if(wrappedAdapter instanceof CategoryAdapter)
                    ((CategoryAdapter)wrappedAdapter).notifyDataSetChanged();
            }
        }

    }

}
