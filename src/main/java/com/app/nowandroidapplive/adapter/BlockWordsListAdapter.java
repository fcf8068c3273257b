/*
 * Lists block words as rows, each holding a label and a checkbox, and tracks which rows are
 * checked. Selection is kept in two places: each item's selected flag and the adapter's
 * checkedPositions list. getView merges the two whenever a row is drawn. A checkbox click updates
 * the list, opens a contextual action mode through MainActivity with a BlockWordActionBarCallBack,
 * and shows the checked count as its title. The adapter's context must be a MainActivity, because
 * the click handler casts it.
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
import com.app.nowandroidapplive.model.BlockWords;
import com.app.nowandroidapplive.utils.BlockWordActionBarCallBack;
import com.app.nowandroidapplive.utils.Constants;

import java.util.ArrayList;

public class BlockWordsListAdapter extends ArrayAdapter<BlockWords> {
    public ArrayList<BlockWords> lstBlockWords;
    /**
     * Positions of checked rows, shared by getView, every row's click listener and callers of the
     * getter. The getter returns this same list object, not a copy.
     */
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    private final Context context;
    /**
     * Opened by the first checkbox click and reused while non-null. getView clears it whenever no
     * positions remain checked.
     */
    private ActionMode mActionMode;

    public BlockWordsListAdapter(Context context, ArrayList<BlockWords> lstBlockWords) {
        super(context, R.layout.fragment_block_words_list_item, lstBlockWords);
        this.context = context;
        this.lstBlockWords = lstBlockWords;
    }

    public ArrayList<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    /**
     * Replaces the list outright. Listeners already attached read the field when clicked, so they
     * use the new list.
     */
    public void setCheckedPositions(ArrayList<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater
                .inflate(R.layout.fragment_block_words_list_item, parent, false);
        // findViewById for fetching elements from the list item layout
        ViewHolder holder = new ViewHolder();

        holder.lblBlockWords = (TextView) rowView.findViewById(R.id.lblBlockWords);
        holder.chkBlockWords = (CheckBox) rowView.findViewById(R.id.chkBlockWords);
        holder.lblBlockWords.setText(lstBlockWords.get(position).getBlockWord());
        // Boxed so that remove in the listener picks remove(Object) and drops this value, not the
        // element stored at that index.
        final Integer index = new Integer(position);

        holder.chkBlockWords.setChecked(lstBlockWords.get(position).isSelected());

        // A flagged item records its position unless it is already present, so repeated redraws
        // add no duplicates.
        if (lstBlockWords.get(position).isSelected() == true) {
            Log.d(Constants.Log_TAG, "checkedPositions.add(position), ADDED:: " + position);
            if (!checkedPositions.contains(position))
                checkedPositions.add(position);
        }

        BlockWords blockWords = lstBlockWords.get(position);
        holder.chkBlockWords.setTag(blockWords);

        // This overrides the earlier setChecked: list membership decides the box, and the item's
        // flag then copies it. For example, item 2 is unflagged, but 2 was passed in through
        // setCheckedPositions, so it comes out checked and flagged.
        holder.chkBlockWords.setChecked(checkedPositions.contains(index));
        blockWords.setSelected(holder.chkBlockWords.isChecked());

        if (checkedPositions.size() == 0) {
            mActionMode = null;
        }

        // By the time onClick runs the box has already toggled, so its new state chooses add or
        // remove. The action mode title then reads the count, for example "3 " followed by the
        // txt_selected string.
        holder.chkBlockWords.setOnClickListener(new View.OnClickListener() {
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
                    mActionMode = ((MainActivity) getContext()).startActionMode(new BlockWordActionBarCallBack(context));
                // Set the title for Action Bar
                if (mActionMode != null)
                  mActionMode.setTitle(String.valueOf(checkedPositions.size()) + " " + ((MainActivity) getContext()).getString(R.string.txt_selected));

                // The item's flag follows the box on every click, so the next getView keeps it.
                chkBox.setChecked(checkedPositions.contains(index));
                BlockWords blockWords = (BlockWords) chkBox.getTag();
                blockWords.setSelected(chkBox.isChecked());
            }
        });

        return rowView;
    }

    public class ViewHolder {
        TextView lblBlockWords;
        CheckBox chkBlockWords;
    }

}
