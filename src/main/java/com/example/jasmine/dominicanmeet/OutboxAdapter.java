/*
 * Binds each sent Message to an outbox_row view and lets the user delete it. Tapping a row's trash
 * icon starts a DeleteMessageAction thread that POSTs the message id to the server. If that
 * request completes without an exception, a callback runs on the UI thread that removes the
 * message from the list and refreshes the view; otherwise an error toast is shown. The list is the
 * one the activity built and is changed in place. The context must be an Activity because the
 * thread posts back through runOnUiThread.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class OutboxAdapter extends RecyclerView.Adapter<OutboxAdapter.ViewHolder> {
    Context mContext;
    ArrayList<Message> messages;

    String USERNAME;
    String LANGUAGE;

    public OutboxAdapter(Context context, ArrayList<Message> messages, String USERNAME, String LANGUAGE){
        mContext = context;
        this.messages = messages;
        this.USERNAME = USERNAME;
        this.LANGUAGE = LANGUAGE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outbox_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Each row shows the server's date string, recipient and text without reformatting.
        holder.time.setText(messages.get(position).date_time);
        holder.recipient.setText(messages.get(position).recipient);
        holder.messageText.setText(messages.get(position).messageText);

        holder.trashIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The message is looked up when the icon is tapped, using the position captured at
                // bind time. After a removal, notifyDataSetChanged rebinds the rows, so later taps
                // use the updated positions.
                final Message message = messages.get(position);
                new DeleteMessageAction(message.id, new Runnable() {
                    @Override
                    public void run() {
                        // deleted on the server: the row goes
                        messages.remove(message);
                        // Removing by object rather than by index deletes the message that was
                        // tapped, even if the list shifted while the request ran.
                        notifyDataSetChanged();
                        String toast = "Mensaje eliminado";
                        if(LANGUAGE.equals("ENGLISH")){
                            toast = "Messages deleted";
                        }
                        Toast.makeText(v.getContext(), toast, Toast.LENGTH_SHORT).show();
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
     * Calls a web service to delete the selected message
     */
    class DeleteMessageAction extends Thread {

        String messageId = "";
        Runnable onDeleted;

        /**
         * onDeleted is passed to runOnUiThread only after the request finishes without an
         * exception.
         */
        public DeleteMessageAction(String messageId, Runnable onDeleted) {
            this.messageId = messageId;
            this.onDeleted = onDeleted;
        }


        @Override
        public void run() {

            try {

                URL url = new URL("http://backend.example/DM/delete_outbox_message.php");
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream outputstream = connection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputstream,"UTF-8"));

                // An id of 42, for example, is sent as the body messageId=42.
                String postData = URLEncoder.encode("messageId","UTF-8") + "=" + URLEncoder.encode(this.messageId,"UTF-8");

                writer.write(postData);
                writer.flush();
                writer.close();
                outputstream.close();

                InputStream inputStream = connection.getInputStream();
                BufferedReader read = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"));
                String dataResult = "";
                String line = "";
                // The reply body is read in full but not inspected, so any reply that doesn't
                // throw counts as a successful delete.
                while ((line = read.readLine()) != null) {
                    if (!line.equals(null)) {
                        dataResult += line;
                    }
                }

                read.close();
                inputStream.close();
                connection.disconnect();

                ((Activity) mContext).runOnUiThread(onDeleted);
            } catch (Exception e) {
                e.getMessage();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This error text is the same for both languages.
                        Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Keeps the four child views of one outbox_row, found once per inflated view and reused each
     * time the row is bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView recipient;
        TextView messageText;
        ImageView trashIcon;

        public ViewHolder(View v){
            super(v);
            time = v.findViewById(R.id.outboxItemDateTime);
            recipient = v.findViewById(R.id.outboxItemRecipient);
            messageText = v.findViewById(R.id.outboxMessage);
            trashIcon = v.findViewById(R.id.deleteOutboxMessageButton);
        }
    }
}
