/*
 * Shows the details of one resource taken from the host ResourceInfoActivity. onAttach stores the
 * bean. onCreateView then inflates the layout, fills the text fields, starts a Glide load of the
 * cover and wires a cover click to the full-size picture viewer. The cover arrives as a bitmap and
 * is displayed with rounded corners. The lifecycle calls onAttach before onCreateView, so
 * resourceBean is set before any view reads it.
 */
package com.dortatro.cain.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.simple.spiderman.SpiderMan;

import app.comic.model.ResourceBean;
import app.util.BigPictureLauncher;

public class ResourceIntroductionFragment extends Fragment{

    public View rootView;

    public TextView titleText;
    public TextView authorText;
    public TextView categoryText;
    public ImageView coverImage;
    public TextView statusText;
    public TextView popularityText;
    public TextView aliasText;
    public TextView descText;
    public ResourceBean resourceBean;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a ResourceInfoActivity; any other activity throws
        // ClassCastException here.
        resourceBean = ((ResourceInfoActivity) activity).getResource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.resource_introducation_fragment, null);
        // initViews must run first, because setListeners uses coverImage, which initViews looks
        // up.
        initViews();
        setListeners();
        return rootView;
    }

    public final void setListeners() {
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same URL that the cover thumbnail was loaded from.
                BigPictureLauncher.openBigPicture(getActivity(), resourceBean.getImgUrl());
            }
        });
    }

    public final void initViews() {
        coverImage = rootView.findViewById(R.id.cover);
        titleText = rootView.findViewById(R.id.tvTitle);
        authorText = rootView.findViewById(R.id.tvAuthor);
        categoryText = rootView.findViewById(R.id.tvCategory);
        statusText = rootView.findViewById(R.id.tvStatus);
        popularityText = rootView.findViewById(R.id.tvPopularity);
        aliasText = rootView.findViewById(R.id.tvAlias);
        descText = rootView.findViewById(R.id.tvDesc);

        // Errors thrown while building the request are printed and passed to SpiderMan.show, and
        // the text fields below are still filled.
        try {
            BitmapTypeRequest<String> requestBuilder = Glide.with(this)
                    .load(resourceBean.getImgUrl())
                    .asBitmap();
            requestBuilder.priority(Priority.HIGH);
            // SOURCE keeps the originally downloaded data in the disk cache.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            // A SimpleTarget receives the decoded bitmap instead of loading straight into the
            // ImageView, so it can be wrapped in a rounded drawable first.
            requestBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    dr.setAntiAlias(true);
                    // The radius is in pixels of the drawable, not dp.
                    dr.setCornerRadius(20.0f);

                    coverImage.setImageDrawable(dr);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SpiderMan.show(e);
        }

        titleText.setText(resourceBean.getName());
        authorText.setText(resourceBean.getAuthor());
        categoryText.setText(resourceBean.getCategory());
        // Calling equals on the constant 1 gives the finished label "已完结" only for a status of 1,
        // and the ongoing label "连载中" for any other status.
        statusText.setText(Integer.valueOf(1).equals(resourceBean.getStatus()) ? "已完结" : "连载中");
        // Concatenating with "" produces a CharSequence, so the number is shown as text and never
        // taken as a string resource id by setText(int).
        popularityText.setText("" + resourceBean.popularity);
        aliasText.setText(resourceBean.getAlias());
        // Trims the description and indents every line with four tabs, e.g. "a\nb" becomes
        // "\t\t\t\ta\n\t\t\t\tb".
        descText.setText("\t\t\t\t" + resourceBean.getDescription().trim().replace("\n", "\n" + "\t\t\t\t"));

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
