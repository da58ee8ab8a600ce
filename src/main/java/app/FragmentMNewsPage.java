/*
 * Shows one news topic on a details page. newInstance packs the topic as a JSON string into the
 * fragment arguments, onCreateView parses it back with Gson, and mUpdatePage fills the views. The
 * page makes its toolbar the host activity's action bar and renders the HTML snippet with inline
 * images through Glide. It also offers buttons to open the article in another app or to share it.
 */
package app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;

import msnm.MSNTopic;

import net.VUtils;

import vlib.GlideImageGetter;
import vlib.MyTagHandler;

public class FragmentMNewsPage extends Fragment {

    private static final String ARG_RSSITEM = ".rss_item";

    /**
     * Fragments are recreated from their arguments, so the topic travels as a JSON string in the
     * Bundle; create the fragment through this method.
     */
    public static FragmentMNewsPage newInstance(String rssitemstring) {
        final FragmentMNewsPage fragmentFirst = new FragmentMNewsPage();
        final Bundle args = new Bundle();
        args.putString(ARG_RSSITEM, rssitemstring);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_details_page, container, false);
        final Bundle args = getArguments();
        // getArguments is used without a null check, so the fragment needs arguments set, as
        // newInstance does.
        final String rssitemstring = args.getString(ARG_RSSITEM);

        // A missing or unparsable topic returns the inflated layout unfilled instead of failing.
        if (rssitemstring == null) return view;

        Gson gson = new Gson();
        // Convert the JSON argument into a Java object
        MSNTopic rssitem = gson.fromJson(rssitemstring, MSNTopic.class);
        if (rssitem == null) return view;

        mUpdatePage(getActivity(), view, rssitem);
        return view;
    }

    private void mUpdatePage(Context context, View v, final MSNTopic rssitem) {

        TextView tv_title = (TextView) v.findViewById(R.id.card_title);
        // spanTitle is used again below as the activity title.
        Spanned spanTitle = Html.fromHtml(rssitem.getTitle());
        tv_title.setText(spanTitle);

        TextView tv_time = (TextView) v.findViewById(R.id.card_source_time_elapsed);
        tv_time.setText(rssitem.getPublishTime());

        TextView tv_source = (TextView) v.findViewById(R.id.card_source);
        tv_source.setText(rssitem.getSource());

        TextView tv_body = (TextView) v.findViewById(R.id.card_text);
        if (!TextUtils.isEmpty(rssitem.getSnippet())) {
            // GlideImageGetter loads the snippet's img tags into tv_body, and MyTagHandler
            // receives tags the framework parser does not handle; an empty snippet leaves the
            // layout's own text.
            tv_body.setText(HtmlCompat.fromHtml(rssitem.getSnippet(), HtmlCompat.FROM_HTML_MODE_LEGACY, new GlideImageGetter(tv_body.getContext(), tv_body), new MyTagHandler()));
        }
        // The backdrop loads only for a non-empty thumbnail URL; DiskCacheStrategy.ALL caches both
        // the original and the transformed image.
        if (rssitem.getThumbnail() != null && rssitem.getThumbnail().getUrl() != null && !rssitem.getThumbnail().getUrl().isEmpty()) {
            ImageView backdrop = (ImageView) v.findViewById(R.id.backdrop);
            Glide.with(backdrop.getContext()).load(rssitem.getThumbnail().getUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(backdrop);
        }

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // The cast requires an AppCompatActivity host; a missing action bar only logs the
        // NullPointerException.
        AppCompatActivity a = (AppCompatActivity) getActivity();
        a.setSupportActionBar(toolbar);
        try {
            a.setTitle(spanTitle);
            a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The navigation icon finishes the host activity rather than removing just this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        final AppCompatButton btnReadArticle = (AppCompatButton) v.findViewById(R.id.news_details_page_button_go_article);
        btnReadArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored article URL goes through VUtils.getUrlFromLink both here and when
                // sharing; if no app can open it, the tap is only logged.
                String url = VUtils.getUrlFromLink (rssitem.getArticleUrl());
                Intent inet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(inet);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab_action_share);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareArticle(rssitem);
            }
        });

    }

    private void shareArticle(final MSNTopic rssitem) {
        String title = rssitem.getTitle();
        // The message holds the title, the article URL and a fixed app line, each on its own line;
        // the title also goes into EXTRA_SUBJECT.
        String message = title + "\n" + VUtils.getUrlFromLink (rssitem.getArticleUrl()) + "\n - via World Stock Market\n" + "https://share.example/app";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // A chooser is shown, so the user picks the target app each time.
            startActivity(Intent.createChooser(intent, "Complete Action Using"));
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
