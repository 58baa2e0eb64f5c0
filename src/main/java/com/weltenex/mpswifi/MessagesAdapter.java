/*
 * Binds an array of messages to list rows, one row per element, taking each row's title and body
 * from the element at its position.
 */
package com.weltenex.mpswifi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows each message's title and body. MenssagesFragment reads and replaces msg.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    /**
     * Must not be null, because getItemCount reads its length; a replaced array shows only once
     * the list is told to redraw.
     */
    Messages[] msg;

    public MessagesAdapter(Messages[] msg) {
        this.msg = msg;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tTitulo, tCuerpo;

        ViewHolder(View item) {
            super(item);
            tTitulo = (TextView) item.findViewById(R.id.tTituloMensaje);
            tCuerpo = (TextView) item.findViewById(R.id.tCuerpoMensaje);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tTitulo.setText(msg[position].messageTitle);
        holder.tCuerpo.setText(msg[position].messageBody);
    }

    @Override
    public int getItemCount() {
        return msg.length;
    }
}
