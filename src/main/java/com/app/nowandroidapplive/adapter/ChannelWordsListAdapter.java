/*
 * Shows channel words as label-and-checkbox rows. The checked state is kept both in each item's
 * selected flag and in the checkedPositions list, and each getView call reconciles the two.
 * Clicking a box edits the list, starts a contextual action mode through MainActivity with a
 * ChannelWordActionBarCallBack, and retitles that mode with how many rows are checked. The context
 * passed in must be a MainActivity for the click path to work.
 */
package com.app.nowandroidapplive.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.model.ChannelWords;
import com.app.nowandroidapplive.utils.ChannelWordActionBarCallBack;
import com.app.nowandroidapplive.utils.Constants;

import java.util.ArrayList;

public class ChannelWordsListAdapter extends ArrayAdapter<ChannelWords> {
    public ArrayList<ChannelWords> lstChannelWords;
    /**
     * Holds checked row positions. getView, the per-row click listeners and outside callers all
     * see it; getCheckedPositions returns the same instance.
     */
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    private final Context context;
    /**
     * Started on the first click while null, reused afterwards, and set back to null by getView
     * when the checked list is empty.
     */
    private ActionMode mActionMode;

    public ChannelWordsListAdapter(Context context, ArrayList<ChannelWords> lstChannelWords) {
        super(context, R.layout.fragment_channel_words_list_item, lstChannelWords);
        this.context = context;
        this.lstChannelWords = lstChannelWords;
    }

    public ArrayList<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    /**
     * Swaps the whole list. Because existing listeners read the field at click time, they act on
     * the replacement.
     */
    public void setCheckedPositions(ArrayList<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater
                .inflate(R.layout.fragment_channel_words_list_item, parent, false);
        // findViewById for fetching elements from the list item layout
        ViewHolder holder;
        holder = new ViewHolder();

        holder.lblChannelWords = (TextView) rowView.findViewById(R.id.lblChannelWords);
        holder.chkChannelWords = (CheckBox) rowView.findViewById(R.id.chkChannelWords);
        holder.lblChannelWords.setText(lstChannelWords.get(position).getChannelWord());
        // Keeping the position boxed makes remove in the listener use remove(Object), so it
        // deletes this value instead of the element at index position.
        final Integer index = new Integer(position);

        holder.chkChannelWords.setChecked(lstChannelWords.get(position).isSelected());

        // Items already flagged as selected add their position once; the contains check blocks
        // duplicates across redraws.
        if (lstChannelWords.get(position).isSelected() == true) {
            Log.d(Constants.Log_TAG, "checkedPositions.add(position), ADDED:: " + position);
            if (!checkedPositions.contains(position))
                checkedPositions.add(position);
        }

        ChannelWords channelWords = lstChannelWords.get(position);
        holder.chkChannelWords.setTag(channelWords);

        // Replaces the state set just above: the box follows list membership and the item's flag
        // follows the box. For example, position 4 listed through setCheckedPositions but
        // unflagged ends up checked and flagged.
        holder.chkChannelWords.setChecked(checkedPositions.contains(index));
        channelWords.setSelected(holder.chkChannelWords.isChecked());

        if (checkedPositions.size() == 0) {
            mActionMode = null;
        }

        // The box is toggled before onClick runs, so isChecked gives the new state. The title set
        // afterwards shows the list size, for example "2 " plus txt_selected.
        holder.chkChannelWords.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox = (CheckBox) v;

                if (chkBox.isChecked()) {
                    checkedPositions.add(index);
                } else if (checkedPositions.contains(index)) {
                    checkedPositions.remove(index);
                }

                Log.d(Constants.Log_TAG, "checkedPositions on click: " + checkedPositions.toString());

                // start the action mode when the user selects a list item
                if (mActionMode == null)
                    mActionMode = ((MainActivity) getContext()).startActionMode(
                            new ChannelWordActionBarCallBack(context));
                // Set the title for Action Bar
                if (mActionMode != null)
                    mActionMode.setTitle(String.valueOf(checkedPositions.size()) + " " + ((MainActivity) getContext()).getString(R.string.txt_selected));


                // The item's flag follows the box on every click, so the next getView keeps it.
                chkBox.setChecked(checkedPositions.contains(index));
                ChannelWords channelWords = (ChannelWords) chkBox.getTag();
                channelWords.setSelected(chkBox.isChecked());
            }
        });

        return rowView;
    }

    public class ViewHolder {
        TextView lblChannelWords;
        CheckBox chkChannelWords;
    }

}
