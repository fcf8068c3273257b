/*
 * Displays white words as rows holding a label and a checkbox, recording selection both in each
 * item's selected flag and in a shared checkedPositions list. getView brings the two into line
 * each time a row is drawn. A checkbox click changes the list, opens a contextual action mode from
 * MainActivity with a WhiteWordActionBarCallBack, and sets its title to the checked count. The
 * adapter's context has to be a MainActivity because the click handler casts it.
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
import com.app.nowandroidapplive.model.WhiteWords;
import com.app.nowandroidapplive.utils.Constants;
import com.app.nowandroidapplive.utils.WhiteWordActionBarCallBack;

import java.util.ArrayList;

public class WhiteWordsListAdapter extends ArrayAdapter<WhiteWords> {
    public ArrayList<WhiteWords> lstWhiteWords;
    /**
     * The checked positions, used by getView, by each row's listener and by callers, who receive
     * this very list from the getter.
     */
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    private final Context context;
    /**
     * Created by the first click while null and kept for later clicks; getView resets it once
     * nothing is checked.
     */
    private ActionMode mActionMode;

    public WhiteWordsListAdapter(Context context, ArrayList<WhiteWords> lstWhiteWords) {
        super(context, R.layout.fragment_white_words_list_item, lstWhiteWords);
        this.context = context;
        this.lstWhiteWords = lstWhiteWords;
    }

    public ArrayList<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    /**
     * Installs a different list object; listeners read the field when clicked, so they follow the
     * new list.
     */
    public void setCheckedPositions(ArrayList<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater
                .inflate(R.layout.fragment_white_words_list_item, parent, false);
        // findViewById for fetching elements from the list item layout
        ViewHolder holder;
        holder = new ViewHolder();

        holder.lblWhiteWords = (TextView) rowView.findViewById(R.id.lblWhiteWords);
        holder.chkWhiteWords = (CheckBox) rowView.findViewById(R.id.chkWhiteWords);
        holder.lblWhiteWords.setText(lstWhiteWords.get(position).getWhiteWord());
        // Boxing the position makes the listener's remove call remove(Object), deleting this value
        // rather than the entry at that index.
        final Integer index = new Integer(position);

        holder.chkWhiteWords.setChecked(lstWhiteWords.get(position).isSelected());

        // Flagged items put their position in the list once; the contains test keeps redraws from
        // adding duplicates.
        if (lstWhiteWords.get(position).isSelected() == true) {
            Log.d(Constants.Log_TAG, "checkedPositions.add(position), ADDED:: " + position);
            if (!checkedPositions.contains(position))
                checkedPositions.add(position);
        }

        WhiteWords whiteWords = lstWhiteWords.get(position);
        holder.chkWhiteWords.setTag(whiteWords);

        // Overrides the earlier setChecked: list membership sets the box, then the item's flag
        // copies the box. For example, position 1 supplied via setCheckedPositions but not flagged
        // is shown checked and becomes flagged.
        holder.chkWhiteWords.setChecked(checkedPositions.contains(index));
        whiteWords.setSelected(holder.chkWhiteWords.isChecked());

        if (checkedPositions.size() == 0) {
            mActionMode = null;
        }

        // The checkbox has already flipped when onClick runs, so isChecked is the new state. The
        // action mode title then shows the count, for example "5 " followed by txt_selected.
        holder.chkWhiteWords.setOnClickListener(new View.OnClickListener() {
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
                    mActionMode = ((MainActivity) getContext()).startActionMode(new WhiteWordActionBarCallBack(context));
                // Set the title for Action Bar
                if (mActionMode != null)
                    mActionMode.setTitle(String.valueOf(checkedPositions.size()) + " " + ((MainActivity) getContext()).getString(R.string.txt_selected));


                // The item's flag follows the box on every click, so the next getView keeps it.
                chkBox.setChecked(checkedPositions.contains(index));
                WhiteWords whiteWords = (WhiteWords) chkBox.getTag();
                whiteWords.setSelected(chkBox.isChecked());
            }
        });

        return rowView;
    }

    public class ViewHolder {
        TextView lblWhiteWords;
        CheckBox chkWhiteWords;
    }

}
