/*
 * Provides the shared frame for the app's screens: onCreate first confirms the scan engine can be
 * reached and sends the user to SplashActivity if it cannot, then inflates the subclass layout and
 * calls initViews, initListeners and initData in that order. When shouldShowTitleBar is true, the
 * subclass layout sits under an inflated title bar inside a vertical LinearLayout. Each title-bar
 * setter stores its value and applies it at once only if the views are already bound, so setters
 * may run before or after inflation. Subscriptions collect in a lazily created CompositeDisposable
 * that is cleared in onDestroy.
 */
package com.jaldano.avl.ui;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.clean.ScanServiceHolder;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * 自定义基类Activity,继承自AppCompatActivity
 * 实现抽象方法-子类布局Id
 * 实现动态加载子类布局
 * 实现初始化的view的赋值
 * 实现初始化的数据的赋值
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null until the first getDisposables call, which clearDisposables tolerates.
     */
    private CompositeDisposable disposables;

    /**
     * Kept so bindTitleBar can apply a title set before the bar was inflated.
     */
    private String title;

    private TextView titleView;

    private Integer titleBarBackground;

    /**
     * Null keeps the back layout's background from the XML.
     */
    private Integer backBackground;

    private ViewGroup backLayout;

    private ImageView backButton;

    private Integer backIcon;

    private ImageView iconView;

    private Integer iconResource;

    /**
     * Wrapper holding the title bar and the subclass content; assigned only when a title bar is
     * shown.
     */
    private ViewGroup contentLayout;

    private Integer optIcon;

    private ImageView optView;

    /**
     * 设置该布局是否显示title
     * @return 是否显示标题栏
     */
    protected boolean shouldShowTitleBar() {
        return true;
    }

    /**
     * The wrapper fills its parent and stacks children vertically, so the bar sits above the
     * content added later by setContentLayout.
     */
    private LinearLayout createTitleBarLayout() {
        LinearLayout titleBarLayout = new LinearLayout(this);
        titleBarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        titleBarLayout.setOrientation(LinearLayout.VERTICAL);
        if (null != titleBarBackground) {
            titleBarLayout.setBackgroundResource(titleBarBackground);
        }
        // Inflated without attaching so the bar keeps its XML layout params resolved against the
        // wrapper, then added explicitly.
        LinearLayout title = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.title_bar, titleBarLayout, false);
        titleBarLayout.addView(title);
        // Binding caches the views, so later setter calls update them directly.
        bindTitleBar(title);
        return titleBarLayout;
    }

    /**
     * Applies every value stored before inflation; the back button, icon and option view are made
     * visible only when a resource was set, otherwise they keep the visibility from
     * R.layout.title_bar.
     */
    private void bindTitleBar(ViewGroup title) {
        backLayout = (ViewGroup) title.findViewById(R.id.layout_back);
        if (null != backBackground) {
            backLayout.setBackgroundResource(backBackground);
        }
        backButton = (ImageView) title.findViewById(R.id.back);
        if (null != backIcon) {
            backButton.setImageResource(backIcon);
            backButton.setVisibility(View.VISIBLE);
        }
        iconView = (ImageView) title.findViewById(R.id.icon);
        if (null != iconResource) {
            iconView.setImageResource(iconResource);
            iconView.setVisibility(View.VISIBLE);
        }
        titleView = (TextView) title.findViewById(R.id.title);
        // A title never set is null here, which TextView shows as empty text.
        titleView.setText(this.title);
        optView = (ImageView) title.findViewById(R.id.opt);
        if (null != optIcon) {
            optView.setImageResource(optIcon);
            optView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a title bar the layout id goes straight to the activity and no bar views are bound,
     * so the title setters only store values and setOptVisibility does nothing.
     */
    public void setContentLayout(int layoutResID) {
        if (shouldShowTitleBar()) {
            contentLayout = createTitleBarLayout();
            // Inflating against the wrapper gives the content LinearLayout params before it is
            // appended below the bar.
            View contentView = LayoutInflater.from(this).inflate(layoutResID, contentLayout, false);
            contentLayout.addView(contentView);
            super.setContentView(contentLayout);
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * @return 界面layout资源id
     */
    protected abstract int getLayoutId();

    /**
     * Called once from onCreate, after the engine check passes.
     */
    protected void inflateLayout() {
        setContentLayout(getLayoutId());
    }

    /**
     * 初始化view
     */
    protected void initViews() {

    }

    /**
     * 初始化监听事件.
     */
    protected void initListeners() {

    }

    /**
     * 初始化数据.
     */
    protected void initData() {

    }

    /**
     *@desc 权限请求
     */
    protected void requestPermissions(Consumer<Permission> callback, String ... permissions) {
        // requestEach emits one Permission per requested name; a null callback becomes an empty
        // consumer, so results are ignored.
        RxPermissions compat = new RxPermissions(this);
        compat.requestEach(permissions)
                .subscribe(callback == null ? Functions.emptyConsumer() : callback);
    }

    protected void requestPermissions(String ... permissions) {
        requestPermissions(null, permissions);
    }

    protected CompositeDisposable getDisposables(){
        if(disposables == null){
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    /**
     * clear() disposes the held subscriptions but leaves the composite usable for later additions.
     */
    protected void clearDisposables() {
        if (null != disposables) {
            disposables.clear();
        }
    }

    public void setTitleText(String title) {
        this.title = title;
        if (null != titleView) {
            titleView.setText(this.title);
        }
    }

    /**
     * Resolves the string resource, then follows the same store-then-apply path as setTitleText.
     */
    public void setTitleRes(int resId) {
        setTitleText(getString(resId));
    }

    public void setBackBackground(int backBackground) {
        this.backBackground = backBackground;
        if (null != backLayout) {
            backLayout.setBackgroundResource(this.backBackground);
        }
    }

    public void setOptIcon(int optIcon) {
        this.optIcon = optIcon;
        if (null != optView) {
            optView.setImageResource(this.optIcon);
            optView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility is not stored, so a call before the bar is bound has no lasting effect.
     */
    public void setOptVisibility(int visibility) {
        if (null != optView) {
            optView.setVisibility(visibility);
        }
    }

    /**
     * Default back action closes the screen; subclasses override to navigate inside it instead.
     */
    public void onBack(View v) {
        finish();
    }

    public void onOpt(View v) {}

    /**
     *@desc 是否检查初始化
     */
    protected boolean shouldCheckInit() {
        return true;
    }

    /**
     * Any exception from getEngine counts as a missing engine: the splash screen is started, this
     * activity finishes with no transition animation, and true tells onCreate to skip layout and
     * init.
     */
    protected boolean checkInitFailed() {
        if (shouldCheckInit()) {
            try {
                ScanServiceHolder.getEngine();
            } catch (Exception e) {
                // 进程重启，需要重入并初始化引擎
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning early means the init hooks never run, so subclass view fields stay null.
        if (checkInitFailed()) {
            return;
        }
        inflateLayout();
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super so all subscriptions held by this screen are disposed as it is
        // destroyed.
        clearDisposables();
    }
}
