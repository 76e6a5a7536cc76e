/*
 * Wraps FileSystemHelper work in RxJava Observables handed to ObservableUtils.subscribeTo.
 * loadDirectory emits one listing of a path, and normalizePaths turns chosen scan paths into a
 * list with roots expanded and nested paths removed. Both check isDisposed between steps, so a
 * disposed subscription receives no further events.
 */
package com.jaldano.avl.engine.browser;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 文件读取
 */

public final class FileLoader {

    public static SimpleSubscriber loadDirectory(final FileSystemHelper helper,
                                                 final String path,
                                                 SimpleSubscriber<FileListHolder> subscriber) {
        return ObservableUtils.subscribeTo(Observable.create(new ObservableOnSubscribe<FileListHolder>() {
            @Override
            public void subscribe(ObservableEmitter<FileListHolder> emitter) {

                FileListHolder holder = new FileListHolder();
                // A null path gives the pseudo-root entries, as FileSystemHelper.listPath defines.
                holder.setItems(helper.listPath(path));

                if (emitter.isDisposed()) return;
                emitter.onNext(holder);
                if (emitter.isDisposed()) return;
                emitter.onComplete();
            }

        }), subscriber);
    }

    public static SimpleSubscriber normalizePaths(final FileSystemHelper helper,
                                                  final ArrayList<String> paths,
                                                  SimpleSubscriber<ArrayList<String>> subscriber) {
        return ObservableUtils.subscribeTo(Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> emitter) {
                List<String> files = new ArrayList<>();

                // Null or empty input emits an empty list and then completes.
                if (paths == null || paths.isEmpty()) {
                    emitter.onNext(files);
                    if (emitter.isDisposed()) return;
                    emitter.onComplete();
                    return;
                }

                // A shallow clone, so the removals below leave the caller's list unchanged.
                files = (ArrayList) paths.clone();

                // "/" is replaced by the system roots, and removeAll before addAll keeps them from
                // appearing twice. This step must come first because it adds "/mnt", which the
                // next step expands.
                if (files.contains("/")) {
                    files.remove("/");
                    files.removeAll(helper.getSystemRoots());
                    files.addAll(helper.getSystemRoots());
                }

                //先去除重复的根目录
                //optimize root
                if (emitter.isDisposed()) return;

                // For example, ["/", "/sdcard"] becomes "/sdcard", "/vendor", "/system", "/mnt"
                // after the first step, then "/mnt" gives way to "/mnt/asec", "/mnt/obb" and
                // "/mnt/secure".
                if (files.contains("/mnt")) {
                    files.remove("/mnt");
                    files.removeAll(helper.getSecureMounts());
                    files.addAll(helper.getSecureMounts());
                }
                //去除/mnt根目录
                if (emitter.isDisposed()) return;

                //遍历删除子目录  ，只保留最大限度的父目录
                //optimize children
                int listSize = files.size();
                ArrayList<String> removeList = new ArrayList<>();
                // Drops every path that lies inside another listed path. Appending "/" keeps
                // siblings apart, so from ["/a", "/a/b", "/ab"] only "/a/b" is removed. Removal
                // waits until after the loops so that the indices stay valid.
                for (int i = 0; i < listSize; i++) {
                    for (int innerIndex = 0; innerIndex < listSize; innerIndex++) {
                        if (innerIndex != i && files.get(i).startsWith(files.get(innerIndex) + "/")) {
                            removeList.add(files.get(i));
                            break;
                        }
                    }
                }

                files.removeAll(removeList);
                if (emitter.isDisposed()) return;
                emitter.onNext(files);
                if (emitter.isDisposed()) return;
                emitter.onComplete();
            }
        }), subscriber);
    }
}
