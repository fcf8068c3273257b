/*
 * Builds message rows showing tag, text, date, sender name and picture, an attachment icon and a
 * channel marker. The row background and tag weight depend on whether the message is read and
 * whether it is selected. A message counts as read either by its own flag or by a comma-joined id
 * list stored in shared preferences under "read". Sender pictures load through AQuery, and tapping
 * one opens a full-width dialog showing the photo. getSelectedCount counts checkedPositions, while
 * toggleSelection, removeSelection and getSelectedIds work on a separate SparseBooleanArray.
 */
package com.app.nowandroidapplive.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.app.nowandroidapplive.MainActivity;
import com.app.nowandroidapplive.R;
import com.app.nowandroidapplive.model.Message;
import com.app.nowandroidapplive.utils.CircularImageView;
import com.app.nowandroidapplive.utils.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

public class MessageListAdapter extends ArrayAdapter<Message> {
    public ArrayList<Message> lstMessages;
    /**
     * Public, and returned as-is by the getter, so callers share and can edit this list;
     * getSelectedCount reports its size.
     */
    public ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    MainActivity mainActivity;
    private final Context context;
    /**
     * Kept apart from checkedPositions; only toggleSelection, removeSelection and getSelectedIds
     * use it.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private AQuery aQuery;

    public MessageListAdapter(Context context, ArrayList<Message> lstMessages) {
        super(context, R.layout.fragment_message_list_item, lstMessages);
        this.context = context;
        this.lstMessages = lstMessages;
        mSelectedItemsIds = new SparseBooleanArray();
        aQuery = new AQuery(context);
    }

    public ArrayList<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    public void setCheckedPositions(ArrayList<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    @SuppressLint("ViewHolder")
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A row passed back by the list is reused here, but the holder is still rebuilt with
        // findViewById on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_message_list_item, parent, false);
        }

        View rowView = convertView;
        // findViewById for fetching elements from the list item layout
        ViewHolder holder = new ViewHolder();

        holder.lblName = (TextView) rowView.findViewById(R.id.textViewName);
        holder.lblMessageTag = (TextView) rowView.findViewById(R.id.txtMessageTag);
        holder.lblMessage = (TextView) rowView.findViewById(R.id.txtMessage);
        holder.lblDateTime = (TextView) rowView.findViewById(R.id.txtDateTime);
        holder.imgAttached = (ImageView) rowView.findViewById(R.id.imgAttached);

        // imgUserPic and imgMsgPic both look up the same id, so they are one view. The click
        // listener set on imgMsgPic therefore fires when the sender picture is tapped.
        holder.imgUserPic = (ImageView) rowView.findViewById(R.id.chkMessage);
        holder.imgChannel = (ImageView) rowView.findViewById(R.id.imgChannel);
        holder.imgMsgPic = (CircularImageView) rowView.findViewById(R.id.chkMessage);
        String storedValues = null;
        SharedPreferences settings = getContext().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // A missing "read" entry becomes an empty string, so the split below never sees null.
        // Example: a stored value of "12,15" and a message id of "15" make the row read even when
        // getRead is not "1".
        if (settings.getString("read", null) != null) {
            storedValues = settings.getString("read", null);
        } else {
            storedValues = "";
        }

        // A message counts as read if getRead is "1" or its id is one of the comma-joined stored
        // ids. Selected rows use the semi-transparent selection colour instead of the read or
        // unread colour.
        if (lstMessages.get(position).getRead().toString().equals("1") || Arrays.asList(storedValues.split(",")).contains(lstMessages.get(position).getMsgId())) {
            holder.lblMessageTag.setTypeface(holder.lblMessageTag.getTypeface(), Typeface.NORMAL);
            (convertView).setBackgroundColor(lstMessages.get(position).isSelected() ? 0x9934B5E4 : getContext().getResources().getColor(R.color.item_read));
        } else {
            (convertView).setBackgroundColor(lstMessages.get(position).isSelected() ? 0x9934B5E4 : getContext().getResources().getColor(R.color.item_unread));
            holder.lblMessageTag.setTypeface(holder.lblMessageTag.getTypeface(), Typeface.BOLD);
        }

        // INVISIBLE hides the channel icon but keeps its space, so rows with and without a channel
        // line up.
        if (lstMessages.get(position).getChannel().toString().length() > 0) {
            holder.imgChannel.setVisibility(View.VISIBLE);
        } else {
            holder.imgChannel.setVisibility(View.INVISIBLE);
        }

        holder.lblMessageTag.setText(lstMessages.get(position).getTag());

        // A body equal to Constants.EMPTY_STRING collapses the text view with GONE, so it leaves
        // no gap in the row.
        if (lstMessages.get(position).getMessage().equals(Constants.EMPTY_STRING)) {
            holder.lblMessage.setText("");
            holder.lblMessage.setVisibility(View.GONE);
        } else {
            holder.lblMessage.setText(lstMessages.get(position).getMessage());
            holder.lblMessage.setVisibility(View.VISIBLE);
        }

        String strImg = lstMessages.get(position).getImgURL().toString();

        // With an image URL, a non-empty thumbnail picks the video icon and makes it visible;
        // otherwise the camera icon is shown. With no image URL the speech-bubble icon is used.
        if (!strImg.equals(Constants.EMPTY_STRING)) {
            if (lstMessages.get(position).getThumbnail() != null && lstMessages.get(position).getThumbnail().length() > 0) {
                holder.imgAttached.setImageResource(R.drawable.vedio);
                holder.imgAttached.setVisibility(View.VISIBLE);
            } else
                holder.imgAttached.setImageResource(R.drawable.camera_icon);
        } else {
            holder.imgAttached.setImageResource(R.mipmap.ic_speechbubble);
        }

        holder.lblDateTime.setText(lstMessages.get(position).getCreatedDate());

        Message msg = lstMessages.get(position);

        // Anonymous senders get a hidden name and the fixed anonymous icon. Other senders have
        // getPhotoPath loaded by AQuery, using the file cache but not the memory cache, with
        // ic_anonymous as the fallback.
        if (msg.isAnnonymous()) {
            holder.lblName.setText("?");
            holder.lblName.setVisibility(View.GONE);
            holder.imgUserPic.setImageResource(R.mipmap.ic_anonymous);
        } else {
            holder.lblName.setText(lstMessages.get(position).getUserName());
            holder.lblName.setVisibility(View.VISIBLE);
            aQuery.id(holder.imgUserPic).image(lstMessages.get(position).getPhotoPath(), false, true, 0, R.mipmap.ic_anonymous, new BitmapAjaxCallback());
        }

        // show the sender's photo in a dialog when it is tapped
        holder.imgMsgPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Anonymous messages open no dialog, matching the fixed icon drawn for them.
                    if (!lstMessages.get(position).isAnnonymous()) {
                        Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The params are copied from the dialog's window before show() and applied
                        // after it, giving a full-width, centred dialog with no dimming behind it.
                        LayoutParams lp = new LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = LayoutParams.MATCH_PARENT;
                        lp.height = LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                        lp.dimAmount = 0.0f;
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                            }
                        });

                        ImageView iv = new ImageView(context);
                        // Here the photo is also memory-cached, fades in and keeps its aspect
                        // ratio.
                        aQuery.id(iv).image(lstMessages.get(position).getPhotoPath(), true, true, 0, 0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
                        dialog.addContentView(iv, new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                        dialog.show();
                        dialog.getWindow().setAttributes(lp);
                        dialog.getWindow().setDimAmount(0);
                    }
                } catch (Exception ex) {
                    // Any exception while building or showing the dialog is printed and kept
                    // inside the click handler.
                    ex.printStackTrace();
                }

            }

        });

        return rowView;
    }


    /**
     * Downloads and decodes an image on the calling thread, returning null on IOException or
     * undecodable data. Android refuses such network I/O on the main thread.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            Log.e("TAG", "Error getting bitmap", e);
        }
        return bm;
    }

    /**
     * A position absent from the sparse array reads as false, so its first toggle passes true.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * A fresh array drops every stored flag, and notifyDataSetChanged makes the list redraw its
     * rows.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
    }

    /**
     * Counts checkedPositions, not mSelectedItemsIds.
     */
    public int getSelectedCount() {
        return checkedPositions.size();
    }

    /**
     * Returns the live array, so later toggles show through it until removeSelection replaces it.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    public class ViewHolder {
        TextView lblName;
        TextView lblMessageTag;
        TextView lblMessage;
        TextView lblDateTime;
        TextView lbldownloading;
        ImageView imgAttached;
        ImageView imgUserPic;
        ImageView imgChannel;
        ImageView imgMsgPic;
        ProgressBar imgprogressbar;

    }

}
