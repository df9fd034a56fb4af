/*
 * Feeds a clip list from DBHandlerC, loading all clips, starred clips, one category or a title
 * search, and remembers which of these built the current list so notifyDataSetChanged reruns the
 * same query. Each bound row shows title, size and time in the bundled byekan fonts and hands its
 * image views, time text, progress bar and image URL to _imageDownloader. Taps on the row or its
 * image open PlayerActivity for that clip, the download and share buttons call PlayerActivity's
 * static helpers, and the star toggle writes straight to the database.
 */
package ir.lorsarix.faran.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ir.lorsarix.faran.ContentStructs.ClipContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.DBHandlers.DBManager;
import ir.lorsarix.faran.PlayerActivity;
import ir.lorsarix.faran.R;
import ir.lorsarix.faran.Utilities._ImageDownloader;

import java.util.List;

public class ClipAdapter extends BaseAdapter {

    // Special category values: show all clips, or only starred clips
    public static int CATEGORY_ALL = -1;
    public static int STARED = -2;

    public Context context;
    List<ClipContent> clipContents;
    _ImageDownloader _imageDownloader;
    Typeface byekanPlusBold;
    Typeface byekanRegular;

    /**
     * These remember the last query so notifyDataSetChanged can rerun it; a search takes
     * precedence over lastCategory, which Search leaves as it was.
     */
    boolean lastIsSearch = false;
    int lastCategory = CATEGORY_ALL;
    String lastTextSearch = "";

    /**
     * Must be called before Search or any refresh, because it sets the image downloader, the fonts
     * and the dbHandlerC field used by every reload and by the star toggle.
     */
    public void Config(int category) {
        // Choosing a category ends search mode, so later refreshes rerun this category query
        // instead of the old search.
        lastCategory = category;
        lastIsSearch = false;
        dbHandlerC = new DBHandlerC(context);
        // Any value other than the two special ones is used as a category ID, e.g. Config(3) loads
        // GetClipsByCategory(3).
        if(category == CATEGORY_ALL) {
            clipContents = dbHandlerC.GetAllClips();
        }
        else if(category == STARED){
            clipContents = dbHandlerC.GetStaredClips();
        }
        else{
            clipContents = dbHandlerC.GetClipsByCategory(category);
        }
        _imageDownloader = new _ImageDownloader(context);

        byekanPlusBold = Typeface.createFromAsset(context.getAssets(), "fonts/byekan_plus_bold.ttf");
        byekanRegular = Typeface.createFromAsset(context.getAssets(), "fonts/byekan_regular.ttf");
    }

    /**
     * Needs Config to have run first for the database helper, the fonts and the downloader. The
     * text is matched inside titles, so an empty string matches every clip.
     */
    public void Search(String str){
        clipContents = dbHandlerC.GetClipsBySearch(str);

        lastIsSearch = true;
        lastTextSearch = str;
    }

    @Override
    public void notifyDataSetChanged() {
        // After the base notify, the query that built the current list is rerun, so a clip
        // unstarred in the STARED list is gone after the refresh and a search result stays a
        // search result.
        super.notifyDataSetChanged();

        if(lastIsSearch){
            clipContents = dbHandlerC.GetClipsBySearch(lastTextSearch);
        }
        else if(lastCategory == CATEGORY_ALL){
            clipContents = dbHandlerC.GetAllClips();
        }
        else if(lastCategory == STARED){
            clipContents = dbHandlerC.GetStaredClips();
        }
        else{
            clipContents = dbHandlerC.GetClipsByCategory(lastCategory);
        }
    }

    @Override
    public int getCount() {
        return clipContents.size();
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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Fetched before the view branch so the listeners below capture this row's clip, not the
        // one an earlier bind of a reused view showed.
        final ClipContent clipContent = clipContents.get(i);
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.clip_list_item_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.clipItemTitleTextView);
            viewHolder.sizeTextView = (TextView) view.findViewById(R.id.clipItemSizeTextView);
            viewHolder.timeTextView = (TextView) view.findViewById(R.id.clipItemTimeTextView);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.clipItemImageView);
            viewHolder.downloadButtonImageView = (ImageView) view.findViewById(R.id.clipItemDownloadButtonImageView);
            viewHolder.starButtonImageView = (ToggleButton) view.findViewById(R.id.clipItemStarButtonImageView);
            viewHolder.shareButtonImageView = (ImageView) view.findViewById(R.id.clipItemShareButtonImageView);
            viewHolder.playButtonImageView = (ImageView) view.findViewById(R.id.clipItemPlayButtonImageView);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.clipItemProgressBar);
            viewHolder.imageViewClickableView = view.findViewById(R.id.clipItemImageViewClickableView);

            view.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.titleTextView.setText(clipContent.title);
        viewHolder.sizeTextView.setText(clipContent.size);
        viewHolder.timeTextView.setText(clipContent.time);
        _imageDownloader.DisplayImage(viewHolder.imageView,viewHolder.playButtonImageView, viewHolder.timeTextView, clipContent.imageURL,viewHolder.progressBar);

        viewHolder.titleTextView.setTypeface(byekanPlusBold);
        viewHolder.sizeTextView.setTypeface(byekanRegular);
        viewHolder.timeTextView.setTypeface(byekanRegular);

        // Listeners are set again on every bind because a reused row keeps its old listeners;
        // without this it would open or star the clip it showed before.
        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlayerActivity.class);
                // PlayerActivity gets the clip ID keyed by the clip ID column name, and the list
                // position under the key position.
                intent.putExtra(DBManager.CLIP_ID_COLUMN_NAME, clipContent.clipID);
                intent.putExtra("position", i);
                context.startActivity(intent);
            }
        };

        // The row, its image and the overlay view share one listener, so a tap on any of them
        // opens the same player screen.
        view.setOnClickListener(onItemClickListener);

        viewHolder.imageView.setOnClickListener(onItemClickListener);
        viewHolder.imageViewClickableView.setOnClickListener(onItemClickListener);

        viewHolder.downloadButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerActivity.DownloadClip(context, clipContent);
            }
        });

        viewHolder.shareButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerActivity.ShareClip(context, clipContent);
            }
        });

        // setChecked does not fire the OnClickListener, and it runs before the new listener is
        // attached, so binding a row never writes to the database.
        viewHolder.starButtonImageView.setChecked(clipContent.star);

        // A final copy of the holder lets the anonymous listener read this row's toggle.
        final ViewHolder holder = viewHolder;

        viewHolder.starButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle has already flipped when onClick runs, so isChecked gives the new
                // state. clipContent.star follows it, so a row bound again before the list reloads
                // shows the new star.
                clipContent.star = holder.starButtonImageView.isChecked();
                dbHandlerC.SetStarByClipID(clipContent.clipID, holder.starButtonImageView.isChecked());
            }
        });

        return view;
    }

    DBHandlerC dbHandlerC;

    /**
     * Caches the child views of one row so reused rows skip findViewById; stored in the row's tag.
     */
    class ViewHolder{
        ProgressBar progressBar;
        ImageView imageView;
        ImageView playButtonImageView;
        TextView titleTextView;
        TextView sizeTextView;
        TextView timeTextView;
        ImageView downloadButtonImageView;
        ToggleButton starButtonImageView;
        ImageView shareButtonImageView;
        View imageViewClickableView;
    }

}
