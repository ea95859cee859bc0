/*
 * Shows message search results for consultation talks through a BaseAdapter. getView reuses
 * recycled rows through a holder kept in the row's tag. It then fills in the sender name, a logo
 * or avatar picture, the message time, and the message text with every case-insensitive occurrence
 * of the search word highlighted. Customer messages get a channel logo and staff messages a
 * Glide-loaded avatar. Both paths set the picture outright, so a recycled row doesn't keep the
 * other kind. The result list and search word come from the constructor.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

import org.joda.time.DateTime;

public class ConsultTalkSearchResultListAdapter extends BaseAdapter {

    private SimpleDateFormat df_1 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat df_2 = new SimpleDateFormat("a h:mm");

    Context context;
    List<ConsultTalkSearchResult> chatSearchResultArrayList;
    String searchWord;

    public ConsultTalkSearchResultListAdapter(Context context, String searchWord, List<ConsultTalkSearchResult> chatSearchResultArrayList) {
        this.context = context;
        this.searchWord = searchWord;
        this.chatSearchResultArrayList = chatSearchResultArrayList;
    }

    @Override
    public int getCount() {
        return chatSearchResultArrayList.size();
    }

    @Override
    public ConsultTalkSearchResult getItem(int position) {
        return chatSearchResultArrayList.get(position);
    }

    /**
     * The id is just the row position, not anything tied to the result itself.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // The first use inflates the row and stores its views in a holder on the row's tag. Later
        // calls reuse that holder instead of searching the views again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_chat_search_result_item, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.message = convertView.findViewById(R.id.message);
            holder.chatTime = convertView.findViewById(R.id.chatTime);
            holder.chatPhoto = convertView.findViewById(R.id.chatPhoto);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String from_display_name;
        ConsultTalkSearchResult chatSearchResult = getItem(position);
        if (chatSearchResult.from_customer) {
            // 고객이 보낸 메시지
            from_display_name = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(chatSearchResult.from_user);
            if (from_display_name == null) {
                from_display_name = context.getString(R.string.customer);
            }
            showCustomerServiceTypeImg(holder.chatPhoto, chatSearchResult);
        } else {
            // The staff name comes from the organisation entry for the sender number, falling back
            // to the number when that entry has no username.
            from_display_name = ManageAllContactInfo.getInstance(context).getOrgUserInfoByNumber(chatSearchResult.from_user).username;
            if (from_display_name == null) {
                from_display_name = chatSearchResult.from_user;
            }
            showAvatarImg(holder.chatPhoto, chatSearchResult);
        }
        holder.name.setText(from_display_name);

        // 메시지 입력 시간 표시
        String dateString;
        String timeString;
        // _created_at goes through Joda DateTime to epoch milliseconds. Unlike the room list, date
        // and time are always both shown here.
        long systemTime = new DateTime(chatSearchResult._created_at).getMillis();
        Date systemTimeDate = new Date(systemTime);
        dateString = df_1.format(systemTimeDate);
        timeString = df_2.format(systemTimeDate);

        holder.chatTime.setText(String.format("%s\n%s", dateString, timeString));
        setSearchWordColor(holder.message, chatSearchResult.message);

        return convertView;
    }

    /**
     * mo, kakao and naver get their channel logos. Any other type shows the person circle.
     */
    private void showCustomerServiceTypeImg(ImageView profileView, ConsultTalkSearchResult chatSearchResult) {
        String serviceType = chatSearchResult.service_type;
        int logoImage = R.drawable.ic_person_circle;
        if (TextUtils.equals("mo", serviceType)) {
            logoImage = R.drawable.ic_talk_biz;
        } else if (TextUtils.equals("kakao", serviceType)) {
            logoImage = R.drawable.ic_talk_kakao;
        } else if (TextUtils.equals("naver", serviceType)) {
            logoImage = R.drawable.ic_talk_naver;
        }
        // A recycled row may still be loading a staff avatar, which would replace the logo.
        Glide.with(context).clear(profileView);
        profileView.setImageResource(logoImage);
    }

    /**
     * With an avatar path, Glide loads the full thumbnail path and shows the person circle if
     * loading fails. With no path, any pending load is cleared before the default is set, so a
     * late load cannot overwrite it.
     */
    private void showAvatarImg(ImageView chatPhoto, ConsultTalkSearchResult chatSearchResult) {
        String avatarThumbPath = ManageAllContactInfo.getInstance(context).getAvatarFromNumberToAvatarHashMap(chatSearchResult.from_user);
        if (!TextUtils.isEmpty(avatarThumbPath)) {
            avatarThumbPath = ChatUtils.convertThumbFullPath(avatarThumbPath);
            RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(context).load(avatarThumbPath).error(R.drawable.ic_person_circle);
            drawableRequestBuilder.into(chatPhoto);
        } else {
            Glide.with(context).clear(chatPhoto);
            chatPhoto.setImageResource(R.drawable.ic_person_circle);
        }
    }

    /**
     * Every match gets a yellow background span; searching "ab" in "Abcab" marks 0 to 2 and 3 to
     * 5, ends exclusive. If setting one span fails, the error is logged and the loop goes on to
     * the next match.
     */
    private void setSearchWordColor(TextView textView, String message) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
        // the search word is highlighted as literal text
        Pattern pattern = Pattern.compile(Pattern.quote(searchWord), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            try {
                spannableString.setSpan(new BackgroundColorSpan(Color.rgb(255, 255, 0)), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception ex) {
                LogHelper.d("ChatSearchResultListAdapter", "error setSearchWordColor " + ex.getMessage());
            }
        }
        textView.setText(spannableString);
    }

    /**
     * Row views, looked up once per inflated row and then reused through the row's tag.
     */
    class ViewHolder {
        TextView name, message, chatTime;
        ImageView chatPhoto;

    }
}
