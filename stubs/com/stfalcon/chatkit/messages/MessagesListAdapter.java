// Stand-in for ChatKit's MessagesListAdapter (com.stfalcon.chatkit.messages, stfalcon-studio/ChatKit 0.3.x):
// the chat's messages on RecyclerView, newest first (MessagesList lays them out bottom-up), with a date
// header before each day's messages; rows come from MessageHolders.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder> {

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    /** Items are MESSAGE objects or Date headers. */
    private final List<Object> items = new ArrayList<>();
    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private RecyclerView.LayoutManager layoutManager;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** Adds the newest message at the bottom of the chat (with a date header if a new day starts). */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = !(items.size() > 0 && items.get(0) instanceof IMessage
                && DateFormatter.isSameDay(((IMessage) items.get(0)).getCreatedAt(), message.getCreatedAt()));
        if (newDay) {
            items.add(0, message.getCreatedAt());
        }
        items.add(0, message);
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && layoutManager != null) layoutManager.scrollToPosition(0);
    }

    /** Adds older messages above the ones shown. They come newest first unless reverse is true. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages.isEmpty()) return;
        List<MESSAGE> ordered = new ArrayList<>(messages);
        if (reverse) Collections.reverse(ordered);
        int oldSize = items.size();
        if (!items.isEmpty() && items.get(items.size() - 1) instanceof Date
                && DateFormatter.isSameDay((Date) items.get(items.size() - 1), ordered.get(0).getCreatedAt())) {
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
            oldSize--;
        }
        for (int i = 0; i < ordered.size(); i++) {
            MESSAGE message = ordered.get(i);
            items.add(message);
            boolean lastOfDay = i == ordered.size() - 1
                    || !DateFormatter.isSameDay(message.getCreatedAt(), ordered.get(i + 1).getCreatedAt());
            if (lastOfDay) items.add(message.getCreatedAt());
        }
        notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    public boolean update(MESSAGE message) {
        return update(message.getId(), message);
    }

    public boolean update(String oldId, MESSAGE newMessage) {
        int position = positionOf(oldId);
        if (position < 0) return false;
        items.set(position, newMessage);
        notifyItemChanged(position);
        return true;
    }

    public void upsert(MESSAGE message) {
        if (!update(message)) addToStart(message, false);
    }

    public void delete(MESSAGE message) {
        deleteById(message.getId());
    }

    public void deleteById(String id) {
        int position = positionOf(id);
        if (position < 0) return;
        items.remove(position);
        notifyItemRemoved(position);
        // a date header left with no message of its day goes too
        if (position < items.size() && items.get(position) instanceof Date
                && (position == 0 || items.get(position - 1) instanceof Date)) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        this.onMessageClickListener = listener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> listener) {
        this.onMessageLongClickListener = listener;
    }

    void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.getHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Object item = items.get(position);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMessageClickListener != null) onMessageClickListener.onMessageClick((MESSAGE) item);
            }
        };
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onMessageLongClickListener == null) return false;
                onMessageLongClickListener.onMessageLongClick((MESSAGE) item);
                return true;
            }
        };
        holders.bind(holder, item, false, imageLoader, click, longClick);
    }

    private int positionOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof IMessage && ((IMessage) item).getId().equals(id)) return i;
        }
        return -1;
    }
}
