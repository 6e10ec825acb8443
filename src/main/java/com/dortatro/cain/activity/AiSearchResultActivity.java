/*
 * Shows a list of scene matches from a JSON response passed in the launching intent as the "Data"
 * string extra. onCreate sets the status-bar theme, then initViews parses the extra into data,
 * loadResults turns each entry of its "result" array into a SearchResult and hands the list to a
 * ResultAdapter, and setItemClickListener opens an action dialog for a tapped row. The results
 * list is shared by the adapter and the dialog actions, which both use the row position as an
 * index into it. Invalid input ends in a toast and finish() instead of an empty list.
 */
package com.dortatro.cain.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.weiget.ProportionImage2_4;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.animation.GlideAnimation;
import app.util.BigPictureLauncher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiSearchResultActivity extends BaseActivity {

    /**
     * Parsed response; stays null when the extra is missing or is not valid JSON, and loadResults
     * treats that as an invalid request.
     */
    public JSONObject data;
    public Toolbar toolbar;
    public ListView listView;
    /**
     * Filled by loadResults and given to the adapter as the same list instance, so a tapped row
     * position indexes the matching entry here.
     */
    public List<SearchResult> results;
    /**
     * Formats second offsets as minutes and seconds; onCreate switches it to UTC before any row is
     * drawn.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    public CainApplication app = CainApplication.getInstance();

    /**
     * Requires initViews to have run first, because this reads data and fills listView. Null data,
     * any code other than 200 or a response that cannot be read shows a toast and closes the screen.
     */
    public final void loadResults(){
        if(data == null){
            Toast.makeText(this,"非法请求！",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            int code = data.getInt("code");
            if(code != 200){
                Toast.makeText(this,"数据错误！",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            results = new ArrayList<>();
            JSONArray jsonArray = data.getJSONArray("result");
            for(int i = 0; i<jsonArray.length(); i++){
                JSONObject r = jsonArray.getJSONObject(i);
                // A missing or mistyped field in any entry throws and ends the whole load in the
                // catch below, which shows a toast and closes the screen.
                String nativeTitle = r.getJSONObject("anilist").getJSONObject("title").getString("native");
                String romajiTitle = r.getJSONObject("anilist").getJSONObject("title").getString("romaji");
                JSONArray jsonSynonyms = r.getJSONObject("anilist").getJSONArray("synonyms");
                List<String> synonyms = new ArrayList<>();
                for(int j=0;j<jsonSynonyms.length();j++){
                    synonyms.add(jsonSynonyms.getString(j));
                }
                // A missing or non-numeric episode falls back to 0, which getView shows as an
                // unknown-episode label instead of a number.
                Integer episode;
                try{
                    episode = r.getInt("episode");
                }catch(Exception ex){
                    episode = 0;
                }
                // from and to are treated as offsets in seconds; getView multiplies them by 1000
                // to format them as times.
                Double from = r.getDouble("from");
                Double to = r.getDouble("to");
                Double similarity = r.getDouble("similarity");
                String image = r.getString("image");
                SearchResult result = new SearchResult(nativeTitle,romajiTitle,episode,from,to,similarity,image,synonyms);
                results.add(result);
            }

            // The adapter holds the same list as results, so row order and the positions used by
            // the dialog actions agree.
            ResultAdapter adapter = new ResultAdapter(results,this);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,"数据错误！",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_search_result);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Offsets are durations, so they must not be shifted by the local time zone
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Dark mode gives a dark bar with default icons; otherwise a white bar with the
        // light-status-bar flag so the icons draw dark.
        if(app.isDarkMode())
        {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }else {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Order matters: loadResults reads data and listView, which initViews sets, and
        // setItemClickListener also needs listView.
        initViews();
        loadResults();
        setItemClickListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        // Returns true for every item, so all menu selections count as handled, not only home.
        return true;
    }

    public final void initViews(){
        toolbar = findViewById(R.id.toolbar_ai_search_result);
        listView = findViewById(R.id.results_listview);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "Data" is expected to hold the raw JSON text of the response.
        String dataString = getIntent().getStringExtra("Data");
        if(dataString == null){
            Toast.makeText(this,"非法请求！",Toast.LENGTH_SHORT).show();
            finish();
        }else{
            try {
                data = new JSONObject(dataString);
            } catch (JSONException e) {
                // A parse failure leaves data null, so the following loadResults shows the
                // invalid-request toast and closes the screen.
                e.printStackTrace();
            }
        }
    }

    public final void setItemClickListener(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AiSearchResultActivity.this);
                builder.setTitle("执行操作");
                builder.setPositiveButton("查看大图", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes only the entry's image URL, read from results at the tapped
                        // position.
                        BigPictureLauncher.openBigPicture(AiSearchResultActivity.this,results.get(position).getImage());
                    }
                });
                builder.setNegativeButton("复制标题至剪切板", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the native title only; the romaji title and synonyms are not
                        // included.
                        ClipData clipData = ClipData.newPlainText("AiResultTitle",results.get(position).getNativeTitle());
                        cmb.setPrimaryClip(clipData);
                        Toast.makeText(AiSearchResultActivity.this,"已复制标题至剪切板",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * One parsed match; a non-static inner class, so each instance keeps a reference to the
     * enclosing activity.
     */
    public class SearchResult{
        public String nativeTitle;
        public String romajiTitle;
        public Double from;
        public Double to;
        public Double similarity;
        public Integer episode;
        public String image;
        public List<String> synonyms;

        public SearchResult(String nativeTitle, String romajiTitle, Integer episode, Double from, Double to, Double similarity, String image, List<String> synonyms) {
            this.nativeTitle = nativeTitle;
            this.romajiTitle = romajiTitle;
            this.episode = episode;
            this.from = from;
            this.to = to;
            this.similarity = similarity;
            this.image = image;
            this.synonyms = synonyms;
        }

        public List<String> getSynonyms() {
            return synonyms;
        }

        public Integer getEpisode() {
            return episode;
        }

        public Double getFrom() {
            return from;
        }

        public String getImage() {
            return image;
        }

        public String getNativeTitle() {
            return nativeTitle;
        }

        public String getRomajiTitle() {
            return romajiTitle;
        }

        public Double getSimilarity() {
            return similarity;
        }

        public Double getTo() {
            return to;
        }
    }

    public class ResultAdapter extends BaseAdapter{

        public List<SearchResult> items;
        public Context context;

        public ResultAdapter(List<SearchResult> items, Context context) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = LayoutInflater.from(context).inflate(R.layout.result_listview_item,null);
            SearchResult result = items.get(i);

            final ProportionImage2_4 image = view.findViewById(R.id.result_image);
            TextView episodeText = view.findViewById(R.id.result_episode);
            TextView timeText = view.findViewById(R.id.result_time);
            TextView nativeTitleText = view.findViewById(R.id.result_native_title);
            TextView romajiTitleText = view.findViewById(R.id.result_romaji_title);
            TextView similarityText = view.findViewById(R.id.result_similarity);
            TextView moreTitleText = view.findViewById(R.id.result_synonyms);

            // Load the preview as a bitmap, caching the source at high priority
            BitmapTypeRequest<String> requestBuilder = Glide.with(context).load(result.getImage()).asBitmap();
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);
            requestBuilder.priority(Priority.HIGH);
            // The target fills this row's image view once the bitmap arrives, which happens after
            // getView has already returned the row.
            requestBuilder.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                    image.setImageBitmap(resource);
                }
            });

            Double fromSeconds = result.getFrom();
            Double toSeconds = result.getTo();
            // Example: from 83.5 becomes 83500 ms, which the UTC "mm:ss" format prints as "01:23".
            Date fromDate = new Date((long) (fromSeconds * 1000));
            Date toDate = new Date((long) (toSeconds * 1000));

            timeText.setText(timeFormat.format(fromDate) + " - " + timeFormat.format(toDate));
            // 0 is the fallback set in loadResults; any other value prints as the episode number
            // inside the label.
            episodeText.setText(result.getEpisode() == 0 ? "未知集数" : "第" + result.getEpisode() + "集");
            nativeTitleText.setText(result.getNativeTitle());
            romajiTitleText.setText(result.getRomajiTitle());
            // The cast truncates: a similarity of 0.9467 gives 94.67, shown as "94%".
            similarityText.setText((int)(result.getSimilarity() * 100) + "%");

            // Each synonym is prefixed with the separator and the first one is then removed, so
            // ["A","B"] gives "、A、B" and then "A、B"; an empty list gives "".
            String moreTitleStr = "";
            for(int j=0;j<result.getSynonyms().size();j++){
                moreTitleStr = moreTitleStr + "、" + result.getSynonyms().get(j);
            }
            moreTitleStr = moreTitleStr.replaceFirst("、","");
            moreTitleText.setText(moreTitleStr);

            return view;
        }
    }

}
