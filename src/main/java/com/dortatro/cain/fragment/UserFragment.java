/*
 * Shows the user's profile screen. It has a header that is redrawn every 1.5 s from fields on the
 * shared CainApplication object, activity counters fetched from the server, a sideways list of
 * read history loaded from the local ReadHistory table, and tappable rows that open other screens,
 * dialogs or server calls. onCreateView binds the views, wires the listeners and starts the header
 * loop. onResume reloads the history, schedules the counter fetch and reloads the avatar.
 * onDestroyView clears everything queued on refreshHandler. Logging out or redeeming a code only
 * changes the application object's fields, and the header loop shows the change on its next tick.
 */
package com.dortatro.cain.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.user.LevelActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.activity.user.ReportActivity;
import com.dortatro.cain.activity.user.UserEditActivity;
import com.dortatro.cain.activity.user.UserHistoryActivity;
import com.dortatro.cain.activity.user.UserLoveActivity;
import com.dortatro.cain.activity.user.VipActivity;
import com.dortatro.cain.activity.user.WebActivity;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.ArticleListAdapter;
import app.adapter.ItemClickListener;
import app.comic.model.ResourceBean;
import app.util.BigPictureLauncher;
import app.util.LevelHelper;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class UserFragment extends Fragment
{
  private View rootView;

  /**
   * The one shared application object. Each login, VIP and avatar value shown here is read from it
   * when needed, so changes made on other screens show up on the next redraw.
   */
  private CainApplication app = CainApplication.getInstance();

  private CircleImageView avatarImage;

  private TextView nameText,vipStatusText,uidText;

  private LinearLayout headerLayout,groupLayout,openMethodLayout,downloadTicketLayout,recommendTicketLayout,historyLayout;

  private LinearLayout levelLayout,redeemLayout,licenseLayout,editProfileLayout,supportLayout,loveLayout,reportLayout,logoutLayout,clearCacheLayout;

  private TextView clearHistoryText,commentCountText,barrageCountText,recommendTicketText,downloadTicketText;

  private RecyclerView historyRecycler;

  /**
   * loadHistory fills this list in place, and the adapter's click listener reads it by position.
   * Clearing and refilling the same list keeps each position lookup pointing at the rows now on
   * screen.
   */
  private List<ResourceBean> historyList = new ArrayList<>();

  /**
   * Only the header loop uses this, to print VIP expiry times. SimpleDateFormat is not
   * thread-safe, and here only the handler's thread touches it.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // With a null parent, the layout_ attributes on the root element of fragment_user are not
    // applied.
    rootView = inflater.inflate(R.layout.fragment_user,null);
    // bindViews must run before bindListeners, because the listeners are set on the fields that
    // bindViews fills. bindViews also starts the header refresh loop.
    bindViews();
    bindListeners();
    return rootView;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Both the repeating refreshTask and any fetchUserStats runnable still waiting out its 3 s
    // delay are queued on this handler, so this removes both. Without it they would go on updating
    // views of a destroyed layout.
    refreshHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    //加载历史记录
    loadHistory();

    //刷新用户数据
    fetchUserStats();

    // The avatar is loaded only when avatarUrl is not the literal text "null".
    if(!app.avatarUrl.equals("null"))
    {
      BitmapTypeRequest<String> urlItemRequestBuilder = Glide
          .with(getActivity())
          .load(app.avatarUrl)
          .asBitmap();

      urlItemRequestBuilder.placeholder(R.drawable.image_placeholder);
      // Disk caching is off, so each resume fetches the image again and a changed image behind the
      // same URL still shows up.
      urlItemRequestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);

      // The SimpleTarget gets the decoded bitmap and sets it on avatarImage by hand, so the view
      // changes only once the bitmap is ready.
      urlItemRequestBuilder.into(new SimpleTarget<Bitmap>()
      {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
        {
          avatarImage.setImageBitmap(resource);
        }
      });
    }
  }

  private void bindViews()
  {
    headerLayout = rootView.findViewById(R.id.View_Header);
    groupLayout = rootView.findViewById(R.id.Layout_QGroup);
    openMethodLayout = rootView.findViewById(R.id.Layout_OpenMethod);
    downloadTicketLayout = rootView.findViewById(R.id.Layout_DownloadTicket);
    recommendTicketLayout = rootView.findViewById(R.id.Layout_RecommendTicket);
    avatarImage = rootView.findViewById(R.id.View_Avatar);
    clearHistoryText = rootView.findViewById(R.id.Text_Name);
    historyLayout = rootView.findViewById(R.id.Layout_History);

    nameText = rootView.findViewById(R.id.Text_Login);
    vipStatusText = rootView.findViewById(R.id.Text_VipStatus);
    commentCountText = rootView.findViewById(R.id.Text_CommentCount);
    barrageCountText = rootView.findViewById(R.id.Text_BarrageCount);
    downloadTicketText = rootView.findViewById(R.id.Text_DownloadTicket);
    recommendTicketText = rootView.findViewById(R.id.Text_RecommendTicket);
    loveLayout = rootView.findViewById(R.id.Layout_Love);

    redeemLayout = rootView.findViewById(R.id.Layout_Redeem);
    supportLayout = rootView.findViewById(R.id.Layout_Support);
    levelLayout = rootView.findViewById(R.id.Layout_Level);
    reportLayout = rootView.findViewById(R.id.Layout_Report);
    clearCacheLayout = rootView.findViewById(R.id.Layout_ClearCache);
    licenseLayout = rootView.findViewById(R.id.Layout_License);

    logoutLayout = rootView.findViewById(R.id.Layout_Logout);
    editProfileLayout = rootView.findViewById(R.id.Layout_EditProfile);
    uidText = rootView.findViewById(R.id.Text_UID);

    historyRecycler = rootView.findViewById(R.id.Recycler_History);
    // A horizontal, non-reversed layout, so history items scroll sideways in the newest-first
    // order that loadHistory builds.
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
    historyRecycler.setLayoutManager(layoutManager);

    // Starts the header loop at once. Each pass posts itself again, so this single post keeps the
    // header refreshing until onDestroyView removes the callbacks.
    refreshHandler.post(refreshTask);

    // The same avatar load as in onResume, done here when the view is first built.
    if(!app.avatarUrl.equals("null"))
    {
      BitmapTypeRequest<String> urlItemRequestBuilder = Glide
          .with(getActivity())
          .load(app.avatarUrl)
          .asBitmap();

      urlItemRequestBuilder.placeholder(R.drawable.image_placeholder);
      urlItemRequestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);

      urlItemRequestBuilder.into(new SimpleTarget<Bitmap>()
      {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
        {
          avatarImage.setImageBitmap(resource);
        }
      });
    }
  }

  private void bindListeners()
  {
    historyLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(getActivity(),UserHistoryActivity.class));
      }
    });

    headerLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

      }
    });

    groupLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Passes app.bigPictureUrl to BigPictureLauncher along with the host activity.
        BigPictureLauncher.openBigPicture(getActivity(),app.bigPictureUrl);
      }
    });

    openMethodLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Offers two ways to use app.publishUrl. The positive button copies it to the clipboard
        // under the label "CainFunPublish". The negative button sends it in an ACTION_VIEW intent,
        // so the system picks an app, such as a browser, to open it.
        AlertDialog.Builder publishUrlDialog = new AlertDialog.Builder(getActivity());
        publishUrlDialog.setTitle("打开方式");
        publishUrlDialog.setPositiveButton("复制到剪切板", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("CainFunPublish", app.publishUrl));
            Toast.makeText(getActivity(),"已复制至剪切板",Toast.LENGTH_SHORT).show();
          }
        });
        publishUrlDialog.setNegativeButton("浏览器", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(app.publishUrl);
            intent.setData(content_url);
            getActivity().startActivity(intent);
          }
        });
        publishUrlDialog.create().show();
      }
    });

    downloadTicketLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The two ticket rows only show explanatory text. A null positive listener just closes the
        // dialog, and no server call is made.
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(getActivity());
        downloadDialog.setTitle("下载券");
        downloadDialog.setMessage("用于下载资源使用，每次下载将消耗一张下载券。\n\n不论以何种形式观看广告(催更、支持作者)，完整播放广告将会获得一张下载券(完成登录的情况下)。\n\n下载资源均保存在本地路径/storage/emulated/0/CainFun/下(即文件管理主目录的CainFun文件夹下)\n\n下载资源仅供学习交流使用，请在下载后24小时内删除。");
        downloadDialog.setPositiveButton("确定",null);
        downloadDialog.create().show();
      }
    });

    recommendTicketLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AlertDialog.Builder recommendDialog = new AlertDialog.Builder(getActivity());
        recommendDialog.setTitle("推荐券");
        recommendDialog.setMessage("用于推荐资源使用，每次推荐将消耗一张推荐券，使用后推荐的动漫、漫画将展示在软件主页上。\n\n推荐券每月重置为5张，不可叠加。");
        recommendDialog.setPositiveButton("确定",null);
        recommendDialog.create().show();
      }
    });

    redeemLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Redeeming needs a signed-in user. Otherwise the tap shows a toast and opens the login
        // screen instead of the dialog.
        if(!app.loggedIn)
        {
          Toast.makeText(getActivity(),"请先完成登录！",Toast.LENGTH_SHORT).show();
          startActivity(new Intent(getActivity(),LoginActivity.class));
          return;
        }

        AlertDialog.Builder redeemDialog = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_userredeem, null);
        // Declared final so the positive-button listener, an inner class, can read the typed
        // values when it fires.
        final EditText inputAccessKey = dialogView.findViewById(R.id.Edit_AccessKey);
        final EditText inputSecretKey = dialogView.findViewById(R.id.Edit_SecretKey);
        redeemDialog.setPositiveButton("使用", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            String accessKey = inputAccessKey.getText().toString().trim();
            String secretKey = inputSecretKey.getText().toString().trim();

            int uid = app.userId;
            long timeStamp = System.currentTimeMillis();
            // The key parameter is Md5Util's hash of the timestamp followed by both keys as one
            // string. For timeStamp 1000, accessKey "ab" and secretKey "cd", the hashed input is
            // "1000abcd". The same timestamp is also sent as its own parameter.
            String key = Md5Util.md5(timeStamp + accessKey + secretKey,false,32);

            // Blank entries, checked after trimming, stop here with a toast before any request is
            // sent.
            if(accessKey.isEmpty() || secretKey.isEmpty())
            {
              Toast.makeText(getActivity(), "兑换码或密钥不能为空", Toast.LENGTH_SHORT).show();
              return;
            }

            // Every value goes in the query string of a GET: the user id, both keys, the timestamp
            // and the hash.
            String requestUrl = ApiUrls.activationCodeUrl + "?id=" + uid +"&accessKey=" + accessKey + "&secretKey=" + secretKey + "&timeStamp=" + timeStamp + "&key=" + key;
            HttpClient.get(requestUrl, new okhttp3.Callback()
            {
              @Override
              public void onFailure(Call call, IOException e)
              {
                // OkHttp calls back on a background thread, possibly after the fragment has been
                // detached. In that case getActivity() is null and the result is dropped.
                if(getActivity() == null)
                {
                  return;
                }

                getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
                  }
                });
              }

              @Override
              public void onResponse(Call call, Response response) throws IOException
              {
                if(getActivity() == null)
                {
                  return;
                }

                // The body is read here on the background thread, because reading it does network
                // I/O that must not run on the main thread, and it can be read only once.
                final String body = response.body().string();

                getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    try
                    {
                      JSONObject jsonObject = new JSONObject(body);
                      // The server's msg text is shown whatever the code is, so the user sees the
                      // server's own wording for success and for failure.
                      Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                      // On code 200 the VIP state takes the server's new value, read as the login
                      // reads it (1 for ever, else the expiry). The header picks it up on its next
                      // 1.5 s tick.
                      if(jsonObject.getInt("code") == 200)
                      {
                        app.isVip = true;
                        app.vipExpire = jsonObject.getJSONObject("data").getInt("isVip");
                      }
                    }
                    catch(Exception e)
                    {
                      // Malformed JSON, or a missing msg, code or data field, throws a
                      // JSONException that lands here and produces the error toast.
                      e.printStackTrace();
                      Toast.makeText(getActivity(), "返回数据出现异常", Toast.LENGTH_SHORT).show();
                      SpiderMan.show(e);
                    }
                  }
                });
              }
            });
          }
        });
        redeemDialog.setView(dialogView);
        redeemDialog.create().show();
      }
    });

    levelLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!app.loggedIn)
        {
          Toast.makeText(getActivity(),"请先完成登录",Toast.LENGTH_SHORT).show();
          startActivity(new Intent(getActivity(),LoginActivity.class));
          return;
        }
        // The level screen is also behind the login check, with the same toast-and-redirect path
        // as redeeming.
        startActivity(new Intent(getActivity(),LevelActivity.class));
      }
    });

    reportLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(getActivity(),ReportActivity.class));
      }
    });

    clearCacheLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The message shows the current size of the image cache folder. It is measured on the main
        // thread each time the row is tapped.
        AlertDialog.Builder clearDialog = new AlertDialog.Builder(getActivity());
        clearDialog.setTitle("清理缓存");
        clearDialog.setMessage("共" + getImageCacheSize(getActivity()));
        clearDialog.setNegativeButton("取消",null);
        clearDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Glide requires clearMemory to run on the main thread and clearDiskCache to run off
            // it, which is why the two calls are split between this listener and a new thread.
            Glide.get(getActivity()).clearMemory();
            new Thread()
            {
              @Override
              public void run()
              {
                // Uses the application object as the context because the activity may be gone when
                // the disk clear finishes. The null check below only guards the toast.
                Glide.get(app).clearDiskCache();
                if(getActivity() == null)
                {
                  return;
                }
                getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    Toast.makeText(getActivity(),"清理成功",Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }.start();
          }
        });
        clearDialog.create().show();
      }
    });

    licenseLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // When app.licenseUrl is null only an error toast appears. Otherwise WebActivity receives
        // the URL as the "Url" extra.
        if(app.licenseUrl == null)
        {
          Toast.makeText(getActivity(),"获取开放源代码许可页面失败！",Toast.LENGTH_SHORT).show();
        }
        else
        {
          Intent intent = new Intent(getActivity(),WebActivity.class);
          intent.putExtra("Url",app.licenseUrl);
          startActivity(intent);
        }
      }
    });

    supportLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // In the support dialog, the negative button opens a fixed external page through
        // ACTION_VIEW. The positive button sends signed-in users to VipActivity and everyone else
        // to login.
        AlertDialog.Builder supportDialog = new AlertDialog.Builder(getActivity());
        supportDialog.setTitle("选择支持方式~");
        supportDialog.setNegativeButton("爱发电",new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("https://afdian.net/a/example_author");
            intent.setData(content_url);
            startActivity(intent);
          }
        });
        supportDialog.setPositiveButton("观看广告", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Login is checked when the button is pressed, not when the dialog opens.
            if(!app.loggedIn)
            {
              Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
              startActivity(new Intent(getActivity(), LoginActivity.class));
              return;
            }
            startActivity(new Intent(getActivity(),VipActivity.class));
          }
        });
        supportDialog.create().show();
      }
    });

    loveLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivity(new Intent(getActivity(),UserLoveActivity.class));
      }
    });

    clearHistoryText.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AlertDialog.Builder clearHistoryDialog = new AlertDialog.Builder(getActivity());
        clearHistoryDialog.setTitle("清空历史记录");
        clearHistoryDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Deletes every row of ReadHistory. loadHistory then rebuilds an empty list, which
            // also hides the history section.
            SQLiteDatabase db = app.dbHelper.getWritableDatabase();
            db.execSQL("delete from ReadHistory");
            loadHistory();
            Toast.makeText(getActivity(),"清空历史记录",Toast.LENGTH_SHORT).show();
          }
        });
        clearHistoryDialog.setNegativeButton("取消",null);
        clearHistoryDialog.create().show();
      }
    });

    logoutLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!app.loggedIn)
        {
          Toast.makeText(getActivity(),"未登录任何账号",Toast.LENGTH_SHORT).show();
          return;
        }
        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(getActivity());
        logoutDialog.setTitle("退出登录");
        logoutDialog.setMessage("是否退出当前账号 " + app.userName + " 登录？");
        logoutDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // The saved credentials are overwritten with account "User" and password "0", the same
            // values the in-memory fields get below. apply() writes them asynchronously.
            app.editor.putString("Account","User");
            app.editor.putString("Password","0");
            app.editor.apply();

            app.loggedIn = false;
            // userId 10 is the value the header loop treats as signed out, so within one 1.5 s
            // tick the header switches to the login prompt and default avatar. Setting loggedIn to
            // false also makes the next fetchUserStats skip its request.
            app.userId = 10;
            app.account = "User";
            app.password = "0";
            app.userName = "";
            app.avatarUrl = "";
            app.isVip = false;
            app.emailBound = false;
            app.phoneBound = false;
            app.experience = 0;

            Toast.makeText(getActivity(),"退出登录成功",Toast.LENGTH_SHORT).show();
          }
        });
        logoutDialog.setNegativeButton("取消",null);
        logoutDialog.create().show();
      }
    });

    editProfileLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(app.loggedIn)
        {
          // Editing the profile needs at least level 2 as computed by LevelHelper from app.experience.
          // Signed-out users go to login instead.
          if(LevelHelper.getLevel(app.experience) < 2)
          {
            Toast.makeText(getActivity(),"Lv2开放修改资料功能",Toast.LENGTH_SHORT).show();
          }
          else
          {
            startActivity(new Intent(getActivity(),UserEditActivity.class));
          }
        }
        else
        {
          startActivity(new Intent(getActivity(),LoginActivity.class));
        }
      }
    });
  }

  private void loadHistory()
  {
    // Cleared first so that repeated calls from onResume and from the clear-history button do not
    // pile up duplicate rows.
    historyList.clear();
    SQLiteDatabase db = app.dbHelper.getWritableDatabase();
    Cursor cursor = db.rawQuery("select * from ReadHistory",null);
    while(cursor.moveToNext());

    //从最后一条向前读取，最新的记录排在前面
    while(cursor.getPosition() != 0)
    {
      // After the empty-bodied loop above, the cursor sits one past the last row, at position
      // count. Each pass steps back one row before reading, so with 3 rows the reads happen at
      // positions 2, 1 and 0, and the loop stops at 0. With no rows the position is already 0, so
      // nothing is read.
      cursor.moveToPrevious();

      String name = cursor.getString(cursor.getColumnIndex("Name"));
      String alias = cursor.getString(cursor.getColumnIndex("Alias"));
      String author = cursor.getString(cursor.getColumnIndex("Author"));
      String imgUrl = cursor.getString(cursor.getColumnIndex("ImgUrl"));
      String description = cursor.getString(cursor.getColumnIndex("Description"));
      String category = cursor.getString(cursor.getColumnIndex("Category"));
      String area = cursor.getString(cursor.getColumnIndex("Area"));
      // Year and Id are stored as text and parsed here. A value that is not an integer throws
      // NumberFormatException out of loadHistory.
      Integer year = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Year")));
      Integer id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Id")));
      ResourceBean itemData = new ResourceBean(name,alias,author,imgUrl,description,category,0,year,area,id);
      historyList.add(itemData);
    }
    cursor.close();
    db.close();


    //展示适配器
    ArticleListAdapter adapter = new ArticleListAdapter(historyList,getActivity());
    // A new adapter is built on each call, wrapping the same historyList object. The click passes
    // the bean at that position to ResourceInfoActivity as the "Data" extra.
    adapter.setListener(new ItemClickListener()
    {
      @Override
      public void onItemClick(int position)
      {
        Intent intent = new Intent(getActivity(), ResourceInfoActivity.class);
        intent.putExtra("Data",historyList.get(position));
        getActivity().startActivity(intent);
      }
    });
    historyRecycler.setAdapter(adapter);

    // Hides the whole history section when there are no rows, and shows it again once rows exist.
    if(historyList.isEmpty())
    {
      historyLayout.setVisibility(View.GONE);
    }
    else
    {
      historyLayout.setVisibility(View.VISIBLE);
    }
  }

  //延迟三秒后获取用户数据
  private void fetchUserStats()
  {
    // Posted on refreshHandler so that onDestroyView can cancel it. Login is checked when the
    // runnable fires, 3000 ms later, not when it is posted.
    refreshHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        if(!app.loggedIn)
        {
          return;
        }
        // The user detail URL goes through UserParamsHelper.appendUserParams before the GET is
        // sent.
        HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.userDetailUrl), new okhttp3.Callback()
        {
          @Override
          public void onFailure(Call call, IOException e)
          {
            if(getActivity() == null)
            {
              return;
            }

            getActivity().runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
              }
            });
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException
          {
            if(getActivity() == null)
            {
              return;
            }

            // Read on the background thread before switching threads, as in the redeem callback.
            final String body = response.body().string();

            getActivity().runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  JSONObject jsonObject = new JSONObject(body);
                  // Only code 200 updates the four counters. Any other code leaves the old numbers
                  // on screen and shows no message.
                  if(jsonObject.getInt("code") == 200)
                  {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // Prepending "" turns each int into its text, so 12 becomes "12". Passing the
                    // bare int to setText would make it look up a string resource with that id.
                    commentCountText.setText("" + dataObject.getInt("Comment"));
                    barrageCountText.setText("" + dataObject.getInt("Barrage"));
                    downloadTicketText.setText("" + dataObject.getInt("DownloadTicket"));
                    recommendTicketText.setText("" + dataObject.getInt("RecommendTicket"));
                  }
                }
                catch(Exception e)
                {
                  // Parse errors are logged and passed to SpiderMan.show. Unlike the redeem path,
                  // no toast is shown.
                  e.printStackTrace();
                  SpiderMan.show(e);
                }
              }
            });

          }
        });
      }
    },3000);

  }

  /**
   * Redraws the header from app state on the main thread, then schedules itself again through
   * refreshTask. Once started, the loop keeps running at 1.5 s intervals until the view is destroyed.
   */
  private Handler refreshHandler = new Handler()
  {
    // The no-argument Handler constructor binds to the Looper of the thread that builds the
    // fragment, so every message and posted runnable here runs on that thread.
    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);

      // userId 10 means signed out, the value the logout handler sets. Any other id shows the UID,
      // the name and the VIP line.
      if(app.userId != 10)
      {
        uidText.setVisibility(View.VISIBLE);
        uidText.setText("UID " + app.userId);

        nameText.setText(app.userName);

        if(app.isVip)
        {
          // vipExpire 1 marks a permanent VIP. Any other value is read as seconds since the epoch.
          if(app.vipExpire == 1)
          {
            vipStatusText.setText("VIP用户 永久");
          }
          else
          {
            // Multiplying by 1000L turns seconds into milliseconds using long arithmetic, so large
            // values do not overflow int; for example 86400 becomes 86,400,000 ms. Comparing that
            // with the current time picks the expired text or the active text.
            long date = app.vipExpire * 1000L;
            String certainDate = dateFormat.format(new Date(date));
            if(date < System.currentTimeMillis())
            {
              vipStatusText.setText("VIP已过期(" + certainDate + "过期)");
            }
            else
            {
              vipStatusText.setText("VIP用户 " + certainDate + " 到期");
            }
          }
        }
        else
        {
          vipStatusText.setText("普通用户");
        }
      }
      else
      {
        uidText.setVisibility(View.GONE);

        nameText.setText("登录/注册");
        vipStatusText.setText("登录后享受更多权益~");
        // While signed out, each tick resets the avatar to the default image.
        avatarImage.setImageResource(R.drawable.default_avatar);
      }

      // Posting again at the end of every pass keeps the loop alive. Removing the callbacks in
      // onDestroyView breaks the chain.
      refreshHandler.postDelayed(refreshTask,1500);
    }
  };

  private Runnable refreshTask = new Runnable()
  {
    @Override
    public void run()
    {
      // Sends an empty pooled Message. handleMessage reads only app state, so the message carries
      // no data.
      refreshHandler.sendMessage(refreshHandler.obtainMessage());
    }
  };

  private String formatSize(long size)
  {
    // The "#.00" pattern always prints two decimals and an optional integer part, so 512 gives
    // "512.00B" and 1536 gives "1.50KB" (1536 / 1024 = 1.5).
    DecimalFormat df = new DecimalFormat("#.00");
    String fileSizeString;
    // Zero is handled separately because the pattern alone would render it as ".00B".
    if(size == 0)
    {
      fileSizeString = "0B";
    }
    else if(size < 1024)
    {
      fileSizeString = df.format((double) size) + "B";
    }
    else if(size < 1048576)
    {
      // 1048576 is 1024 squared and 1073741824 is 1024 cubed, so each branch divides by the
      // largest unit that keeps the shown number below 1024.
      fileSizeString = df.format((double) size / 1024) + "KB";
    }
    else if(size < 1073741824)
    {
      fileSizeString = df.format((double) size / 1048576) + "MB";
    }
    else
    {
      fileSizeString = df.format((double) size / 1073741824) + "GB";
    }
    return fileSizeString;
  }

  private long getDirectorySize(File dir)
  {
    long dirsize = 0;
    try
    {
      // listFiles returns null when dir is missing or is not a directory. The loop then throws,
      // and the catch returns what was summed so far, which is 0 at that point.
      File[] files = dir.listFiles();
      for(File file:files)
      {
        if(file.isDirectory())
        {
          // Recursion adds the files of nested folders. A failure inside one subfolder only loses
          // that subfolder's own total, since the recursive call catches it itself.
          dirsize += getDirectorySize(file);
        }
        else
        {
          dirsize += file.length();
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      SpiderMan.show(e);
    }
    return dirsize;
  }

  private String getImageCacheSize(Context context)
  {
    try
    {
      // "image_manager_disk_cache" under the app's cache directory is Glide's default internal
      // disk cache folder, the same cache the clear button empties through clearDiskCache.
      String dirPath = context.getCacheDir() + "/image_manager_disk_cache";
      File file = new File(dirPath);
      return formatSize(getDirectorySize(file));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      SpiderMan.show(e);
    }
    return "";
  }

}
