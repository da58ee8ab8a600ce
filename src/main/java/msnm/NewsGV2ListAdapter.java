/*
 * Feeds a RecyclerView with a mixed list of news items, binding each row's title, source line and
 * thumbnail. onBindViewHolder picks a binder from the ListObject type: type 1 holds an MSNTopic
 * and type 3 a Y7NewsItem, and both fill the same row layout. Thumbnails load through Glide with a
 * center crop and rounded corners. Row clicks are forwarded to the ItemClickListener with the
 * adapter position.
 */
package msnm;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.jalrovan.worldstockmarket.gf.R;

import java.util.List;

import net.ListObject;
import net.Y7NewsItem;

public class NewsGV2ListAdapter extends RecyclerView.Adapter<NewsGV2ListAdapter.ViewHolder> {

    private final static String TAG= "wsm/SP/NLA";

    private List<ListObject> list;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    /**
     * Holds the display density truncated to an int, so 2.75 becomes 2. It starts at 2, but the
     * constructor always overwrites it.
     */
    private int densityDpi= 2;

    // data is passed into the constructor
    public NewsGV2ListAdapter(Context context, List<ListObject> list, ItemClickListener clickListener) {
        this.context= context;
        // The list is kept by reference, so changes to it appear only after the matching
        // RecyclerView notify call.
        this.list= list;
        this.mClickListener= clickListener;
        this.mInflater= LayoutInflater.from(context);
        this.densityDpi= (int)context.getResources().getDisplayMetrics().density;
    }

    // inflates the row layout from xml when needed
    @Override
    public NewsGV2ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= mInflater.inflate(R.layout.news_item_row_1, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(NewsGV2ListAdapter.ViewHolder holder, int position) {

        ListObject listObject= list.get(position);
        // The cast depends on the type: 1 must hold an MSNTopic and 3 a Y7NewsItem. Any other type
        // binds nothing into the holder.
        if(listObject.type == 1) {

            bind_view_holder_mnews((MSNTopic)listObject.object,holder);

        }

        else if(listObject.type == 3) {

            bind_view_holder_y7news((Y7NewsItem)listObject.object,holder);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return list.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView text1;
        public final TextView text2;
        public final ImageView image;

        public ViewHolder(View view) {
            super(view);

            text1= (TextView)view.findViewById(R.id.news_item_row_text1);
            text2= (TextView)view.findViewById(R.id.news_item_row_text2);
            image= (ImageView)view.findViewById(R.id.news_item_row_image);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while the item is being
            // removed or changed, so the listener should check the position before indexing the
            // list.
            if(mClickListener!=null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private void bind_view_holder_y7news(Y7NewsItem n, NewsGV2ListAdapter.ViewHolder holder) {

        holder.text1.setText(Html.fromHtml(n.title));

        String relativeTime= "";
        try {
            // providerPublishTime is in seconds and is scaled to milliseconds. Recent times show
            // at minute resolution, and anything older than a week shows as an absolute date and
            // time.
            relativeTime= DateUtils
                    .getRelativeDateTimeString(context, 1000L*n.providerPublishTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
                    .toString();

        } catch(Exception ex) {
            // If formatting fails, the relative time stays empty and the source name still shows.
            Log.e(TAG,""+ex.toString());
        }

        holder.text2.setText(String.format("%s  %s", HtmlCompat.fromHtml(n.providerName,0),relativeTime));

        // Clearing cancels any pending load and removes the image left over from the recycled row.
        if(TextUtils.isEmpty(n.thumbnail)) {
            Glide.with(holder.image.getContext()).clear(holder.image);
            return;
        }

        // The size is the dimension's pixel value from getDimension times the truncated density.
        // For example, 40 px at density 3 gives 120 px, and the corner radius is a tenth of that,
        // 12 px.
        int dpSize= (int)(densityDpi*context.getResources().getDimension(R.dimen.list_item_thumbnail_size));
        int roundedRadius= (int)(0.1*dpSize);

        // CenterCrop runs before RoundedCorners, so the corners are cut from the cropped square.
        // DiskCacheStrategy.ALL caches both the source and the transformed result.
        Glide
                .with(holder.image.getContext())
                .load(n.thumbnail)
                .transform(new CenterCrop(), new RoundedCorners(roundedRadius))
                .override(dpSize, dpSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.image);
    }

    private void bind_view_holder_mnews(MSNTopic topic, NewsGV2ListAdapter.ViewHolder holder) {

        holder.text1.setText(topic.getTitle());
        // The publish time is shown exactly as the topic returns it, with no relative formatting,
        // unlike the Y7 rows.
        holder.text2.setText(String.format("%s  %s", HtmlCompat.fromHtml(topic.getSource(),0), topic.getPublishTime()));

        // A missing thumbnail or a null URL clears the image the same way as an empty Y7
        // thumbnail.
        if(topic.getThumbnail()==null|| topic.getThumbnail().getUrl() == null) {
            Glide.with(holder.image.getContext()).clear(holder.image);
            return;
        }

        int dpSize= (int)(densityDpi*context.getResources().getDimension(R.dimen.list_item_thumbnail_size));

        int roundedRadius= (int)(0.1*dpSize);

        Glide
                .with(holder.image.getContext())
                .load(topic.getThumbnail().getUrl())
                .transform(new CenterCrop(), new RoundedCorners(roundedRadius))
                .override(dpSize, dpSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.image);
    }
}
