/*
 * Shows news topics in a RecyclerView and picks one of two row layouts depending on whether a
 * topic has a thumbnail URL. getItemViewType decides the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills in the title, a "source | time" line and, when a URL
 * is present, the image through Glide. The list is held by reference, so after changing it the
 * caller must use the usual notify methods. Row taps go through the ViewHolder to the optional
 * ItemClickListener along with the row's adapter position.
 */
package msnm;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> {

    private ArrayList<MSNTopic> list;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    private int densityDpi = 2;
    private static final String TAG = "wsm/SP/NLA";

    public NewsListAdapter(Context context, ArrayList<MSNTopic> list, ItemClickListener ic) {
        this.context = context;
        this.list = list;
        mClickListener = ic;
        mInflater = LayoutInflater.from(context);
        densityDpi = (int)(context.getResources().getDisplayMetrics().density);


    }

    @Override
    public int getItemViewType(int position) {
        //use the large row when the item has a thumbnail
        if (list.get (position).getThumbnail () == null||
                TextUtils.isEmpty (list.get (position).getThumbnail ().getUrl ())){
            // Type 0 covers a null thumbnail object as well as a null or empty URL, so each of
            // these rows gets the compact layout.
            return 0;
        }else {
            return 1;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =null;
        // These viewType values must match the ones getItemViewType returns: 1 inflates the large
        // layout and anything else the compact one. attachToRoot is false so that RecyclerView
        // adds the view itself while the parent's layout params still apply.
        if(viewType==1){
             view = mInflater.inflate (R.layout.news_item_row_1_large, parent, false);

            return new ViewHolder (view);
        }else {
              view = mInflater.inflate(R.layout.news_item_row_1, parent, false);

              return new ViewHolder (view);
        }


    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView text1,text2,text3;
        public final ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.news_item_row_text1);
            text2 = itemView.findViewById(R.id.news_item_row_text2);
            text3 = itemView.findViewById(R.id.news_item_row_text3);
            image = itemView.findViewById(R.id.news_item_row_image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects moves made since binding, and it
            // can be RecyclerView.NO_POSITION while the row is being removed. With a null
            // listener, taps are ignored.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        MSNTopic curr = list.get(position);

        holder.text1.setText(curr.getTitle());

        // Source and publish time are joined with " | ", so source "Wire" and time "2h" give "Wire
        // | 2h".
        holder.text2.setText(curr.getSource() + " | " + curr.getPublishTime());

        if(curr.getThumbnail() != null && curr.getThumbnail().getUrl() != null) {
            // Glide ties the request to the image view's context, applies a center crop, and
            // caches both the downloaded and the transformed image on disk.
            Glide.with(holder.image.getContext())
                    .load(curr.getThumbnail().getUrl())
                    .transform(new CenterCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);
        }


    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Implemented by the hosting screen to react when a news row is tapped.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
