/*
 * Feeds a list view with the category titles read through DBHandlerCa, each drawn in the bundled
 * byekan regular font. Config loads the categories and the font once context is set,
 * notifyDataSetChanged reloads the list from the database, and getView reuses rows through a
 * ViewHolder kept in each row's tag.
 */
package ir.lorsarix.faran.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.lorsarix.faran.ContentStructs.CategoryContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerCa;
import ir.lorsarix.faran.R;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    public Context context;
    List<CategoryContent> categoryContentList;
    Typeface byekanRegular;

    /**
     * Needs context set first; categoryContentList stays null until this runs, so it must come
     * before the first getCount.
     */
    public void Config(){
        DBHandlerCa dbHandlerCa = new DBHandlerCa(context);
        categoryContentList = dbHandlerCa.GetAllCategories();

        byekanRegular = Typeface.createFromAsset(context.getAssets(), "fonts/byekan_regular.ttf");
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();

        // The list field is replaced after the base call; the list view picks up the new rows on
        // its next getCount and getView.
        DBHandlerCa dbHandlerCa = new DBHandlerCa(context);
        categoryContentList = dbHandlerCa.GetAllCategories();
    }

    @Override
    public int getCount() {
        return categoryContentList.size();
    }

    @Override
    public Object getItem(int i) {
        return categoryContentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no row to reuse, so one is inflated and its TextView lookup is cached
        // in the tag; reused rows skip findViewById.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.category_list_item_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.categoryListItemTextView);

            view.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.textView.setText(categoryContentList.get(i).categoryTitle);

        viewHolder.textView.setTypeface(byekanRegular);

        return view;
    }

    class ViewHolder{
        TextView textView;
    }
}
