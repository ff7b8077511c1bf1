/*
 * Shows the inbox as a RecyclerView with one row per Message in the shared list, giving the
 * sender's photo loaded by Glide, the time, the sender and the text. Tapping the text opens
 * ComposeActivity addressed to the sender, and tapping the photo opens that sender's profile.
 * Tapping the trash icon starts a DeleteMessageAction thread that posts the message id. The row's
 * Message leaves the list on the UI thread only if that request finishes without an exception;
 * otherwise an Error toast appears.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {
    /**
     * Must be an Activity, because DeleteMessageAction casts it to call runOnUiThread; it also
     * launches the compose and profile screens.
     */
    Context mContext;
    /**
     * This is the caller's list itself, not a copy, so a deletion here also changes the caller's
     * data.
     */
    ArrayList<Message> messages;
    /**
     * ENGLISH selects the English toast text and any other value selects Spanish; both strings are
     * forwarded unchanged to the screens this adapter opens.
     */
    String LANGUAGE;
    String USERNAME;

    public InboxAdapter(Context mContext, ArrayList<Message> messages, String USERNAME, String LANGUAGE) {
        this.mContext = mContext;
        this.messages = messages;
        this.LANGUAGE = LANGUAGE;
        this.USERNAME = USERNAME;
    }

    @Override
    public InboxAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inbox_row, parent, false);

        return new InboxAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // the photo may be of any of these types: a load that fails falls back to the next type
            String photo = "http://www.dm-server.example/DM/uploads/1-" + messages.get(position).originator;
            // For originator "ana" the first URL tried ends in "1-ana.jpg" and the last in
            // "1-ana.tif", because each .error() request is the fallback of the one around it.
            Glide.with(mContext).asBitmap().load(photo + ".jpg")
                    .error(Glide.with(mContext).asBitmap().load(photo + ".jpeg")
                    .error(Glide.with(mContext).asBitmap().load(photo + ".png")
                    .error(Glide.with(mContext).asBitmap().load(photo + ".bmp")
                    .error(Glide.with(mContext).asBitmap().load(photo + ".tif")))))
                    .into(holder.inboxImage);
        } catch (Exception e){
            e.getMessage();
        }
        
        holder.time.setText(messages.get(position).date_time);
        holder.origin.setText(messages.get(position).originator);
        holder.messageText.setText(messages.get(position).messageText);


        holder.messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ComposeActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                // The recipient is read back from the row's sender view, which was just set to
                // this message's originator.
                intent.putExtra("RECIPIENT", holder.origin.getText().toString());
                mContext.startActivity(intent);
            }
        });

        holder.inboxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ViewProfileActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                // Uses the position captured when the row was bound; notifyDataSetChanged rebinds
                // every row, so this value is renewed after each deletion.
                intent.putExtra("TARGETUSER", messages.get(position).originator);
                mContext.startActivity(intent);
            }
        });

        holder.trashIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The Message object is captured rather than the index, so that the removal in the
                // callback hits the same entry even if the list shifts while the request runs.
                final Message deleted = messages.get(position);
                new DeleteMessageAction(deleted.id, new Runnable() {
                    @Override
                    public void run() {
                        // deleted on the server: the row goes
                        messages.remove(deleted);
                        // Redraws every row, which also rebinds the click listeners with current
                        // positions.
                        notifyDataSetChanged();

                        String message = "";

                        if(LANGUAGE.equals("ENGLISH")){
                            message = "Messages deleted";
                        } else {
                            message = "Mensaje eliminado";
                        }

                        Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Runs the delete request off the UI thread and reports back on the Activity's UI thread:
     * onDeleted after a reply, or an Error toast on any exception.
     */
    class DeleteMessageAction extends Thread {
        String messageId;
        Runnable onDeleted;

        public DeleteMessageAction(String messageId, Runnable onDeleted) {
            this.messageId = messageId;
            this.onDeleted = onDeleted;
        }

        @Override
        public void run() {
            try {
                URL url = new URL("http://dm-server.example/DM/delete_inbox_message.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The body is a single form field; for example, id 42 is sent as messageId=42.
                String post_data = URLEncoder.encode("messageId", "UTF-8") +"=" +URLEncoder.encode(messageId,"UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // getInputStream throws for an HTTP error status, so that reply goes to the catch
                // block and the row stays in the list.
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String result = "";
                String line = "";
                // The reply is read in full but its content is never checked, so reaching the end
                // of this block counts as a successful delete.
                while ((line = bufferedReader.readLine()) != null) {
                    if (!line.equals(null))
                        result += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                ((Activity) mContext).runOnUiThread(onDeleted);
            } catch (Exception e) {
                e.getMessage();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Looks up the five row views once per inflated row, so binding needs no findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, origin, messageText;
        ImageView trashIcon, inboxImage;

        public ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.inboxItemDateTime);
            origin = itemView.findViewById(R.id.inboxItemOriginator);
            messageText = itemView.findViewById(R.id.inboxMessage);
            trashIcon = itemView.findViewById(R.id.deleteInboxMessageButton);
            inboxImage = itemView.findViewById(R.id.inboxImage);
        }
    }
}
