/*
 * Binds RecipeListItem objects to result_item rows for a ListView. Each row shows the item's title
 * and loads its thumbnail through Picasso.
 */
package com.bravinia.cookista.A;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

class CustomAdapter extends ArrayAdapter<RecipeListItem> {

    CustomAdapter(Context context, List<RecipeListItem> recipes) {

        super(context, R.layout.result_item, recipes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.result_item, parent, false);
        RecipeListItem singleItem = getItem(position);
        // Lookup view for data population
        TextView title = (TextView) customView.findViewById(R.id.title);
        ImageView thumb = (ImageView) customView.findViewById(R.id.thumbnail);

        title.setText(singleItem.title);
        // Single quotes are stripped from the URL before loading. Database.addData strips them
        // from stored URLs the same way.
        Picasso.with(getContext()).load(singleItem.thumb.replaceAll("'","")).into(thumb);


        return customView;
    }

    public void updateList(){

        this.notifyDataSetChanged();
    }
}
