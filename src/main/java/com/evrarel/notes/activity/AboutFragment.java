/*
 * Builds the About screen: onCreate reads the app's version label once, and init inflates the
 * layout, restyles the host toolbar, shows that label and fills a list with three rows from string
 * resources. Row taps reach onItemClick through the adapter listener and are matched by position,
 * so the order rows are added to menuItems and the order of cases there must stay in step. The
 * three social icons share onClick, which dispatches on view id to open fixed external pages.
 * Every action goes through the host activity held in mDoMoActivity.
 */
package com.evrarel.notes.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TextSizeAdapter;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends BaseFragment implements View.OnClickListener, TextSizeAdapter.OnItemClickListener{
    private TextView versionText;
    private String versionName;
    private List<String> menuItems;
    private TextSizeAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView googlePlusIcon;
    private ImageView facebookIcon;
    private ImageView twitterIcon;

    /**
     * Looks up this package's own PackageInfo and prefixes "v" to its versionName through
     * AppUtils.concat; if the lookup throws NameNotFoundException the stack trace is printed and
     * an empty string is returned.
     */
    public String getVersionName() {
        String versionName = "";
        PackageManager packageManager = mDoMoActivity.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mDoMoActivity.getPackageName(), 0);
            versionName = AppUtils.concat(new Object[]{"v",packageInfo.versionName});
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onItemClick(int position) {
        // Positions follow the order rows were added in init: 0 is the site, 1 the email and 2 the
        // app store; any other position does nothing.
        if (position==0){
            openWebsite();
        }else if (position==1) {
            AppUtils.sendEmail(mDoMoActivity,"");
        }else if (position==2) {
            AppUtils.openAppStore(mDoMoActivity);
        }
    }

    public void openWebsite() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(AppUtils.concat(new Object[]{"http://",mDoMoActivity.getString(R.string.about_internet_site)})));
        startActivity(i);
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.about_fragment, null);

        //修改标题,返回图标
        mDoMoActivity.setToolbarTitle(R.string.set_about);
        mDoMoActivity.toolbar.setNavigationIcon(R.drawable.trash_back);
        mDoMoActivity.toolbar.setTitleTextColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.white, null));

        //初始化视图
        versionText = (TextView)findViewById(R.id.about_version_text);
        googlePlusIcon = (ImageView) findViewById(R.id.about_google_plus);
        facebookIcon = (ImageView) findViewById(R.id.about_facebook);
        twitterIcon = (ImageView) findViewById(R.id.about_twitter);

        recyclerView = (RecyclerView) findViewById(R.id.about_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mDoMoActivity));
        recyclerView.setHasFixedSize(true);

        // Shows the label captured in onCreate rather than querying the package manager again.
        versionText.setText(versionName);
        menuItems = new ArrayList<String>();
        menuItems.add(mDoMoActivity.getResources().getString(R.string.about_internet_site));
        menuItems.add(mDoMoActivity.getResources().getString(R.string.about_email));
        menuItems.add(mDoMoActivity.getResources().getString(R.string.about_update));

        // The adapter receives menuItems, so rows appear in list order; registering this fragment
        // as listener routes row taps to onItemClick.
        adapter = new TextSizeAdapter(mDoMoActivity, 1, menuItems);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);

        googlePlusIcon.setOnClickListener(this);
        facebookIcon.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch then acts only on the three icon ids
        // and ignores any other view.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.about_google_plus:
                AppUtils.openUrl(mDoMoActivity, "https://plus.google.com/u/0/communities/000000000000000000000");
                break;
            case R.id.about_facebook:
                AppUtils.openUrl(mDoMoActivity, "https://www.facebook.com/sample.page/");
                break;
            case R.id.about_twitter:
                AppUtils.openUrl(mDoMoActivity, "https://twitter.com/sample_account");
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取版本号
        versionName = getVersionName();

    }

    @Override
    public void ui(int action, Message message) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the host activity to refresh its toolbar each time this fragment resumes.
        mDoMoActivity.refreshToolbar();
    }
}
