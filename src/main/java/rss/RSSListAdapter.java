/*
 * Shows the news items stored on disk in a RecyclerView, the same list RSSTask writes through
 * RSSUtils. The list is loaded from disk at construction and again on dataAvailable, which then
 * redraws every row; an empty disk read keeps the current rows. Rows with an image URL use the
 * large layout, and binding fills the title, a source-and-age line and the image through Glide.
 * Tapping a row opens NewsViewDetailsActivity with that row's position.
 */
package rss;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.NewsViewDetailsActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RSSListAdapter extends RecyclerView.Adapter<RSSListAdapter.ViewHolder> {
    private Context context;
    /**
     * Copy of the stored items; bind positions index into it.
     */
    private List<RSSItem> list = new ArrayList<>();
    /**
     * Display density truncated to an int, e.g. 2.75 becomes 2.
     */
    private int densityDpi = 2;

    public RSSListAdapter(Context context){
        this.context = context;
        this.densityDpi = (int)(context.getResources().getDisplayMetrics().density );
        // Loads before the first layout, so no change notification is needed here.
        dataUpdated();
    }

    /**
     * Type 1 selects the large layout in onCreateViewHolder; rows without an image fall back to
     * the default type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (!TextUtils.isEmpty(list.get(position).imgUrl)) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        int layoutId;
        if (viewType == 1) {
            layoutId = R.layout.news_item_row_1_large;
        } else {
            layoutId = R.layout.news_item_row_1;
        }
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final RSSItem item = list.get(position);
        // A null entry leaves the recycled row showing its previous content.
        if (item == null) return;
        holder.mBoundString = item.title;
        holder.mImageLink = item.imgUrl;

        // Titles may carry HTML entities or tags, so they are rendered through Html.fromHtml.
        holder.txtHeader.setText(Html.fromHtml(item.title));

        // Age uses integer division at each step: 90 minutes gives "1 Hour ago", 50 hours gives "2
        // Days ago"; below 60 minutes it stays in minutes.
        Date tempDate = new Date();
        String txtTimeDifference;
        if (item.ddate != null) {
            long timeInMiliSeconds = tempDate.getTime() - item.ddate.getTime();
            long timeInSeconds = timeInMiliSeconds / 1000;
            long timeInMintues = timeInSeconds / 60;
            long timeInHours;
            long timeInDays;
            if (timeInMintues < 60) {
                txtTimeDifference = timeInMintues + " Minutes ago";
            } else {
                timeInHours = timeInMintues / 60;
                if (timeInHours < 24) {
                    String suffix = "";
                    if (timeInHours > 1) {
                        suffix = "s";
                    }
                    txtTimeDifference = timeInHours + " Hour" + suffix + " ago";
                } else {
                    timeInDays = timeInHours / 24;
                    String suffix = "";
                    if (timeInDays > 1) {
                        suffix = "s";
                    }
                    txtTimeDifference = timeInDays + " Day" + suffix + " ago";
                }
            }
        } else {
            txtTimeDifference = "";
        }
        // The separator is added only when a source exists; without a date the age part is empty.
        String text = "";
        if (item.source != null && !item.source.isEmpty()) {
                text = text + item.source + "  |  ";
        }
        text = text + txtTimeDifference;
        holder.txtSource.setText(text);
        if (item.imgUrl != null && !item.imgUrl.isEmpty()) {
            context.getResources().getDimension(R.dimen.list_item_thumbnail_size);

            // Glide fetches, center-crops and caches the image on disk, loading it into the
            // holder's ImageView.
            Glide.with(holder.imgImage.getContext())
                    .load(item.imgUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CenterCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imgImage);
        } else {
            // Clearing the drawable stops a recycled row from showing the previous item's image.
            holder.imgImage.setImageDrawable(null);
        }


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewsViewDetailsActivity.class);
                // position is the adapter position at bind time; the detail screen receives it as
                // START_POSITION.
                intent.putExtra("START_POSITION", position);
                context.startActivity(intent);
            }
        });

    }

    private void tryThis(String html) {

        Document doc = Jsoup.parse(html);
        if (doc != null) {
            Elements links = doc.select("img");
            if (links != null && links.size() > 0 ) {
                for (int i=0; i<links.size(); i++) {
                    String imgUrl = links.get(i).attr("src");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Replaces the list only when the disk read returns items, so an empty read keeps the rows
     * already shown.
     */
    private void dataUpdated(){
        ArrayList<RSSItem> tempList = RSSUtils.getRSSListFromDisk(context);

        if (tempList.size()>0) {
            this.list.clear();
            this.list.addAll(tempList);
        }
    }

    /**
     * Call after the stored list changes; reloads from disk and rebinds every row.
     */
    public void dataAvailable() {
        dataUpdated();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views; mBoundString and mImageLink record the title and image URL of the
     * bound item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtHeader;
        public final TextView txtSource;
        public final ImageView imgImage;
        public String mBoundString;
        public String mImageLink;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtHeader = (TextView) view.findViewById(R.id.news_item_row_text1);
            txtSource = (TextView) view.findViewById(R.id.news_item_row_text2);
            imgImage = (ImageView) view.findViewById(R.id.news_item_row_image);
        }

    }
}
