/*
 * Backs a single-choice list in which each row shows an optional image, a text label and a radio
 * button marking the selected position. Tapping a row's click container reports the position to an
 * optional listener, moves the selection there and redraws the list so that only that row's button
 * is checked.
 */
package com.solvolia.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvolia.droidtv2.R;

import java.util.List;

public class ImagePreferenceArrayAdapter extends ArrayAdapter<CharSequence> {

  private CharSequence[] entries;
  private List<Drawable> imageDrawables = null;
  private int index;
  private AdapterView.OnItemSelectedListener onItemSelectedListener;

  public ImagePreferenceArrayAdapter(Context context, int layoutID, CharSequence[] entries, CharSequence[] entryValues,
      List<Drawable> imageDrawables, int index, AdapterView.OnItemSelectedListener onItemSelectedListener) {
    // The entry values become the adapter's items and so set the row count, while the labels shown
    // are read from entries by position.
    super(context, layoutID, entryValues);

    // All three inputs must have the same length, so each position has a label, a value and a
    // drawable slot, which may be null.
    if (entries.length != entryValues.length || entries.length != imageDrawables.size())
      throw new IllegalArgumentException("Not the same number of entries, values, and drawables");
    this.index = index;
    this.entries = entries;
    this.imageDrawables = imageDrawables;
    this.onItemSelectedListener = onItemSelectedListener;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View root = convertView;
    View clickContainer;
    // A recycled row got its click listener when it was first inflated, so only the tags below
    // need refreshing.
    if (convertView != null) {
      clickContainer = root.findViewById(R.id.il_llClickContainer);
    } else {
      // The adapter's context must be an Activity; any other context fails this cast.
      LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
      root = inflater.inflate(R.layout.imagelistpreferencelayout, parent, false);
      clickContainer = root.findViewById(R.id.il_llClickContainer);
      clickContainer.setOnClickListener(new View.OnClickListener() {
  
        @Override
        public void onClick(View v) {
          // The row position read from the tag is passed as both position and id, with a null
          // parent view.
          if (onItemSelectedListener != null)
            onItemSelectedListener.onItemSelected(null, v, (Integer) v.getTag(), (Integer) v.getTag());
          // The new index shows in the radio buttons only once notifyDataSetChanged rebinds the
          // rows.
          index = (Integer)v.getTag();
          notifyDataSetChanged();
        }
      });
    }
    // Tags are reset on every bind because a recycled row may now show a different position, and
    // the click handler reads the position from the tag.
    root.setTag(position);
    clickContainer.setTag(position);
    ImageView img = (ImageView) root.findViewById(R.id.il_img);
    // With no drawable the image is set INVISIBLE, not GONE, which keeps its space so labels line
    // up with rows that have one.
    if (imageDrawables.size() > position && imageDrawables.get(position) != null) {
      img.setVisibility(View.VISIBLE);
      img.setImageDrawable(imageDrawables.get(position));
    } else
      img.setVisibility(View.INVISIBLE);
    TextView tv = (TextView) root.findViewById(R.id.il_txt);
    tv.setText(entries[position]);
    RadioButton radioButton = (RadioButton) root.findViewById(R.id.ckbox);
    radioButton.setChecked(position == index);
    // The button itself takes no clicks, so the selection changes only through the click
    // container.
    radioButton.setClickable(false);
    return root;
  }
}
