/*
 * Base fragment that inflates getLayoutId() into rootView and then runs initViews, initData and
 * initOther in that order inside onCreateView. It calls the subclass's lazyLoad() on the first
 * onResume only, using a flag that is cleared after that call and again when the view is
 * destroyed.
 */
package com.dj.djmhome.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import util.Logger;

/**
 * 所有fragment 的基类
 * 首次 onResume 时手动懒加载
 */

public abstract class BaseDjmFragment extends Fragment {
    /**
     * Starts true; once false, it never becomes true again in this instance, so a view rebuilt
     * after onDestroyView does not run lazyLoad again.
     */
    private boolean lazyLoadPending = true;

    private boolean isResumed = true;

    protected View rootView;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // Passing false for attachToRoot uses the container only for layout parameters; the fragment
      // framework attaches the returned view.
      rootView=  inflater.inflate(getLayoutId(),container,false);
        initViews();
        initData();
        initOther();

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //页面销毁后，初始化
        lazyLoadPending=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed=true;
        if (lazyLoadPending){
            lazyLoad();
            Logger.log("TAG","lazyLoad:!!!!!!!");
            // Negation turns the true that got us here into false, so later resumes skip lazyLoad.
            lazyLoadPending=!lazyLoadPending;
        }
    }

    public abstract void lazyLoad();

    /**
     * 初始化视图
     * 视情况使用
     */
    public void initViews() {
    }


    /**
     * 初始化数据
     * 视情况使用
     */
    public void initData() {
    }


    /**
     * 其他初始化操作
     * 视情况使用
     */
    public void initOther() {

    }

    protected abstract int getLayoutId();


}
