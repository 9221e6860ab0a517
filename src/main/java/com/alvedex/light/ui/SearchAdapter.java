/*
 * Shows search results in a RecyclerView, one row per SearchItem, with a name and an icon picked
 * by the item's type. onBindViewHolder sets the icon from one of several sources: an installed
 * app's icon, a contact photo URI, a MediaStore thumbnail, or a bundled drawable as fallback. Row
 * clicks, long clicks and share taps go to an ItemActionListener. The item list is shared state:
 * setItems replaces it and removeItemAt removes from it in place.
 */
package com.alvedex.light.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.alvedex.light.Models.SearchItem;
import com.alvedex.light.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchItemViewHolder> {
    /**
     * Stored as the caller's own reference, so removeItemAt also removes from the list the caller
     * passed in; null is allowed and counts as empty.
     */
    private List<SearchItem> items;
    private ItemActionListener itemActionListener;
    // Indexed by search item type
    private final int[] TYPE_ICONS = new int[]{-1,
            R.drawable.audio, R.drawable.image, R.drawable.video, R.drawable.pdf, R.drawable.doc,
            R.drawable.app, R.drawable.settings, R.drawable.contact
    };

    SearchAdapter(ArrayList<SearchItem> items, ItemActionListener itemActionListener) {
        this.items = items;
        this.itemActionListener = itemActionListener;
    }

    @NonNull
    @Override
    public SearchItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchItemViewHolder holder, final int position) {
        final SearchItem item = items.get(position);
        holder.searchNameTxt.setText(item.getName());

        // For APP items the resource is a package name; getAppIcon falls back to the bundled app
        // drawable if that package is not installed.
        if (item.getType() == SearchItem.APP) {
            holder.typeIconView.setImageDrawable(getAppIcon(holder.itemView.getContext(), item.getResource()));
        } else if (item.getType() == SearchItem.SETTINGS) {
            holder.typeIconView.setImageResource(TYPE_ICONS[item.getType()]);
        } else if (item.getType() == SearchItem.CONTACT) {
            if (item.getContactThumbnailUri() != null) {
                holder.typeIconView.setImageURI(Uri.parse(item.getContactThumbnailUri()));
            } else {
                holder.typeIconView.setImageResource(TYPE_ICONS[item.getType()]);
            }
        } else if (item.getType() == SearchItem.IMAGE){
            // For images and videos the resource is a MediaStore content URI; a null thumbnail
            // falls back to the bundled type icon.
            RoundedBitmapDrawable thumbnail = getImageThumbnailFor(item.getResource(), holder.itemView.getContext());
            if (thumbnail != null) holder.typeIconView.setImageDrawable(thumbnail);
            else holder.typeIconView.setImageResource(TYPE_ICONS[item.getType()]);
        } else if (item.getType() == SearchItem.VIDEO){
            RoundedBitmapDrawable thumbnail = getVideoThumbnailFor(item.getResource(), holder.itemView.getContext());
            if (thumbnail != null) holder.typeIconView.setImageDrawable(thumbnail);
            else holder.typeIconView.setImageResource(TYPE_ICONS[item.getType()]);
        } else {
            // TYPE_ICONS is indexed directly by the type constant, and slot 0 holds -1 rather than
            // a drawable.
            holder.typeIconView.setImageResource(TYPE_ICONS[item.getType()]);
        }

        // Listeners are set again on every bind because holders are recycled. Each one reads the
        // position when the click happens, since the bound position goes stale once rows are
        // removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                // NO_POSITION means the holder no longer maps to an adapter row, for example after
                // its item was removed, so the click is dropped.
                if (current == RecyclerView.NO_POSITION) return;
                itemActionListener.onPositiveAction(items.get(current));
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int current = holder.getAdapterPosition();
                // Returning true consumes the long click even when it is dropped, so no ordinary
                // click follows it.
                if (current == RecyclerView.NO_POSITION) return true;
                // The position is passed so the listener can call removeItemAt with it.
                itemActionListener.onNegativeAction(items.get(current), current);
                return true;
            }
        });

        holder.shareIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return;
                itemActionListener.onShare(items.get(current));
            }
        });
    }

    private RoundedBitmapDrawable getImageThumbnailFor(String resource, Context context){
        long imageId = ContentUris.parseId(Uri.parse(resource));

        // Fetches the bitmap synchronously during bind, on the calling thread.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if(thumbnail == null) return null;

        return getRounded(thumbnail, context);
    }

    private RoundedBitmapDrawable getVideoThumbnailFor (String resource, Context context){
        long videoId = ContentUris.parseId(Uri.parse(resource));

        Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        if(thumbnail == null) return null;

        return getRounded(thumbnail, context);
    }

    private RoundedBitmapDrawable getRounded (@NonNull Bitmap bitmap, Context context){

        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // The radius is in pixels, so the visible rounding depends on the thumbnail's size.
        roundedBitmapDrawable.setCornerRadius(10);
        return roundedBitmapDrawable;
    }

    private Drawable getAppIcon(Context context, String resource) {
        try {
            PackageManager pManager = context.getPackageManager();
            return pManager.getApplicationIcon(resource);
        } catch (PackageManager.NameNotFoundException e) {
            return ResourcesCompat.getDrawable(context.getResources(), TYPE_ICONS[SearchItem.APP], null);
        }
    }

    void setItems(List<SearchItem> items) {
        this.items = items;
        // Rebinds every visible row, since no per-item diff is computed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    void removeItemAt(int position) {
        // Positions at or past the end are ignored, as is a null list.
        if (items == null || position >= items.size()) {
            return;
        }

        items.remove(position);
        // Notifying after the removal shifts later rows' adapter positions, which is why the click
        // handlers look their position up at click time.
        notifyItemRemoved(position);
    }

    /**
     * Click maps to onPositiveAction, long click to onNegativeAction, and the share icon to
     * onShare.
     */
    public interface ItemActionListener {
        void onPositiveAction(SearchItem item);

        void onNegativeAction(SearchItem item, int position);

        void onShare(SearchItem item);
    }

    /**
     * Looks up the row's views once when the holder is created, so rebinding on scroll needs no
     * further findViewById calls.
     */
    static class SearchItemViewHolder extends RecyclerView.ViewHolder {
        TextView searchNameTxt;
        ImageView typeIconView;
        ImageView shareIconView;

        SearchItemViewHolder(View itemView) {
            super(itemView);
            this.searchNameTxt = itemView.findViewById(R.id.searchItemNameTxt);
            this.typeIconView = itemView.findViewById(R.id.contentTypeIconView);
            this.shareIconView = itemView.findViewById(R.id.shareIconView);
        }
    }
}
