// Stand-in for ChatKit's MessageHolders (com.stfalcon.chatkit.messages, stfalcon-studio/ChatKit 0.3.x):
// which holder class and row layout (with its payload) shows incoming/outgoing text and image messages,
// extra content types registered with a ContentChecker, and date headers; plus ChatKit's base holders,
// which fill ChatKit's named views (bubble, messageText, messageTime, messageUserAvatar, image,
// imageOverlay) where the row has them. Without an app layout the rows are built in code.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.ChatViews;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageHolders {

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    static final int VIEW_TYPE_DATE_HEADER = 130;
    private static final int VIEW_TYPE_TEXT = 131;
    private static final int VIEW_TYPE_IMAGE = 132;
    private static final int ROW_INCOMING_TEXT = 1;
    private static final int ROW_OUTCOMING_TEXT = 2;
    private static final int ROW_INCOMING_IMAGE = 3;
    private static final int ROW_OUTCOMING_IMAGE = 4;
    private static final int ROW_DATE = 5;

    private final HolderConfig incomingText = new HolderConfig(IncomingTextMessageViewHolder.class, 0, null, ROW_INCOMING_TEXT);
    private final HolderConfig outcomingText = new HolderConfig(OutcomingTextMessageViewHolder.class, 0, null, ROW_OUTCOMING_TEXT);
    private final HolderConfig incomingImage = new HolderConfig(IncomingImageMessageViewHolder.class, 0, null, ROW_INCOMING_IMAGE);
    private final HolderConfig outcomingImage = new HolderConfig(OutcomingImageMessageViewHolder.class, 0, null, ROW_OUTCOMING_IMAGE);
    private final HolderConfig dateHeader = new HolderConfig(DefaultDateHeaderViewHolder.class, 0, null, ROW_DATE);
    private final List<ContentTypeConfig> customTypes = new ArrayList<>();

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return setIncomingTextConfig(holder, layout, null);
    }

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        incomingText.set(holder, layout, payload);
        return this;
    }

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder> holder, Object payload) {
        incomingText.holder = holder;
        incomingText.payload = payload;
        return this;
    }

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingText.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return setOutcomingTextConfig(holder, layout, null);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        outcomingText.set(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageViewHolder> holder, Object payload) {
        outcomingText.holder = holder;
        outcomingText.payload = payload;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        outcomingText.layout = layout;
        return this;
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return setIncomingImageConfig(holder, layout, null);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        incomingImage.set(holder, layout, payload);
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageViewHolder> holder, Object payload) {
        incomingImage.holder = holder;
        incomingImage.payload = payload;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        incomingImage.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        return setOutcomingImageConfig(holder, layout, null);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        outcomingImage.set(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<? extends BaseMessageViewHolder> holder, Object payload) {
        outcomingImage.holder = holder;
        outcomingImage.payload = payload;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(int layout) {
        outcomingImage.layout = layout;
        return this;
    }

    public MessageHolders setDateHeaderConfig(Class<? extends ViewHolder<Date>> holder, int layout) {
        dateHeader.set(holder, layout, null);
        return this;
    }

    public MessageHolders setDateHeaderLayout(int layout) {
        dateHeader.layout = layout;
        return this;
    }

    public <MESSAGE extends IMessage> MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
            Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout,
            ContentChecker<MESSAGE> contentChecker) {
        return registerContentType(type, incomingHolder, null, incomingLayout, outcomingHolder, null, outcomingLayout, contentChecker);
    }

    public <MESSAGE extends IMessage> MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageViewHolder> incomingHolder, Object incomingPayload, int incomingLayout,
            Class<? extends BaseMessageViewHolder> outcomingHolder, Object outcomingPayload, int outcomingLayout,
            ContentChecker<MESSAGE> contentChecker) {
        if (type == 0) throw new IllegalArgumentException("content type must be greater or less than '0'");
        customTypes.add(new ContentTypeConfig(type, new HolderConfig(incomingHolder, incomingLayout, incomingPayload, ROW_INCOMING_TEXT),
                new HolderConfig(outcomingHolder, outcomingLayout, outcomingPayload, ROW_OUTCOMING_TEXT), contentChecker));
        return this;
    }

    /* ---- used by MessagesListAdapter ---- */

    /** Positive view types are incoming rows, negative ones outgoing. */
    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) return VIEW_TYPE_DATE_HEADER;
        IMessage message = (IMessage) item;
        boolean outgoing = message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId());
        int type = VIEW_TYPE_TEXT;
        for (ContentTypeConfig config : customTypes) {
            if (config.checker.hasContentFor(message, config.type)) {
                type = config.type;
                break;
            }
        }
        if (type == VIEW_TYPE_TEXT && message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            type = VIEW_TYPE_IMAGE;
        }
        return outgoing ? -type : type;
    }

    ViewHolder getHolder(ViewGroup parent, int viewType) {
        return config(viewType).create(parent);
    }

    @SuppressWarnings("unchecked")
    void bind(ViewHolder holder, Object item, boolean isSelected, ImageLoader imageLoader,
              View.OnClickListener onClick, View.OnLongClickListener onLongClick) {
        if (holder instanceof BaseMessageViewHolder) {
            BaseMessageViewHolder messageHolder = (BaseMessageViewHolder) holder;
            messageHolder.isSelected = isSelected;
            messageHolder.imageLoader = imageLoader;
            holder.itemView.setOnClickListener(onClick);
            holder.itemView.setOnLongClickListener(onLongClick);
        }
        holder.onBind(item);
    }

    private HolderConfig config(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DATE_HEADER:
                return dateHeader;
            case VIEW_TYPE_TEXT:
                return incomingText;
            case -VIEW_TYPE_TEXT:
                return outcomingText;
            case VIEW_TYPE_IMAGE:
                return incomingImage;
            case -VIEW_TYPE_IMAGE:
                return outcomingImage;
            default:
                for (ContentTypeConfig c : customTypes) {
                    if (c.type == viewType) return c.incoming;
                    if (-c.type == viewType) return c.outcoming;
                }
                throw new IllegalStateException("Unknown view type " + viewType);
        }
    }

    private static class HolderConfig {
        Class<? extends ViewHolder> holder;
        int layout;
        Object payload;
        final int defaultRow;

        HolderConfig(Class<? extends ViewHolder> holder, int layout, Object payload, int defaultRow) {
            set(holder, layout, payload);
            this.defaultRow = defaultRow;
        }

        void set(Class<? extends ViewHolder> holder, int layout, Object payload) {
            this.holder = holder;
            this.layout = layout;
            this.payload = payload;
        }

        ViewHolder create(ViewGroup parent) {
            View view = layout != 0
                    ? LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)
                    : defaultRow(parent.getContext(), defaultRow);
            try {
                try {
                    Constructor<? extends ViewHolder> c = holder.getDeclaredConstructor(View.class, Object.class);
                    c.setAccessible(true);
                    return c.newInstance(view, payload);
                } catch (NoSuchMethodException e) {
                    Constructor<? extends ViewHolder> c = holder.getDeclaredConstructor(View.class);
                    c.setAccessible(true);
                    return c.newInstance(view);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + holder.getName(), e);
            }
        }
    }

    private static class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;
        final ContentChecker checker;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }

    /** Rows built in code when no layout is given, carrying ChatKit's view names. */
    private static View defaultRow(Context context, int row) {
        float d = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * d);
        if (row == ROW_DATE) {
            TextView date = ChatViews.named(new TextView(context), "messageText");
            date.setGravity(Gravity.CENTER);
            date.setPadding(pad, pad, pad, pad);
            date.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return date;
        }
        boolean incoming = row == ROW_INCOMING_TEXT || row == ROW_INCOMING_IMAGE;
        boolean image = row == ROW_INCOMING_IMAGE || row == ROW_OUTCOMING_IMAGE;
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(incoming ? Gravity.START | Gravity.BOTTOM : Gravity.END | Gravity.BOTTOM);
        line.setPadding(pad, pad / 2, pad, pad / 2);
        line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (incoming) {
            int size = (int) (36 * d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = pad;
            line.addView(ChatViews.named(new ImageView(context), "messageUserAvatar"), lp);
        }
        LinearLayout bubble = ChatViews.named(new LinearLayout(context), "bubble");
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(16 * d);
        background.setColor(incoming ? Color.parseColor("#FFEEEEEE") : Color.parseColor("#FF0D47A1"));
        bubble.setBackground(background);
        if (image) {
            int size = (int) (200 * d);
            FrameLayout frame = new FrameLayout(context);
            ImageView picture = ChatViews.named(new ImageView(context), "image");
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(picture, new FrameLayout.LayoutParams(size, size));
            frame.addView(ChatViews.named(new View(context), "imageOverlay"), new FrameLayout.LayoutParams(size, size));
            bubble.addView(frame);
        } else {
            TextView text = ChatViews.named(new TextView(context), "messageText");
            text.setTextColor(incoming ? Color.BLACK : Color.WHITE);
            bubble.addView(text);
        }
        TextView time = ChatViews.named(new TextView(context), "messageTime");
        time.setTextSize(11);
        time.setTextColor(incoming ? Color.DKGRAY : Color.LTGRAY);
        bubble.addView(time);
        line.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    /* ---- holders ---- */

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        boolean isSelected;
        protected Object payload;
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    public abstract static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView time;
        protected ImageView userAvatar;

        public BaseIncomingMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public BaseIncomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = ChatViews.find(itemView, "messageTime");
            userAvatar = ChatViews.find(itemView, "messageUserAvatar");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            if (userAvatar != null) {
                String avatar = message.getUser() != null ? message.getUser().getAvatar() : null;
                boolean show = imageLoader != null && avatar != null && !avatar.isEmpty();
                userAvatar.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) imageLoader.loadImage(userAvatar, avatar, null);
            }
        }
    }

    public abstract static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView time;

        public BaseOutcomingMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public BaseOutcomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = ChatViews.find(itemView, "messageTime");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {
        protected ViewGroup bubble;
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = ChatViews.find(itemView, "bubble");
            text = ChatViews.find(itemView, "messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (bubble != null) bubble.setSelected(isSelected());
            if (text != null) text.setText(message.getText());
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {
        protected ViewGroup bubble;
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = ChatViews.find(itemView, "bubble");
            text = ChatViews.find(itemView, "messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (bubble != null) bubble.setSelected(isSelected());
            if (text != null) text.setText(message.getText());
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseIncomingMessageViewHolder<MESSAGE> {
        protected ImageView image;
        protected View imageOverlay;

        public IncomingImageMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = ChatViews.find(itemView, "image");
            imageOverlay = ChatViews.find(itemView, "imageOverlay");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            if (imageOverlay != null) imageOverlay.setSelected(isSelected());
        }

        /** What the image loader gets as payload for this message; none by default. */
        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseOutcomingMessageViewHolder<MESSAGE> {
        protected ImageView image;
        protected View imageOverlay;

        public OutcomingImageMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = ChatViews.find(itemView, "image");
            imageOverlay = ChatViews.find(itemView, "imageOverlay");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            if (imageOverlay != null) imageOverlay.setSelected(isSelected());
        }

        /** What the image loader gets as payload for this message; none by default. */
        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    public static class DefaultDateHeaderViewHolder extends ViewHolder<Date> {
        protected TextView text;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            text = ChatViews.find(itemView, "messageText");
        }

        @Override
        public void onBind(Date date) {
            if (text != null) text.setText(DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
        }
    }
}
