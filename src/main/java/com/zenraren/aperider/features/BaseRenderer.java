/*
 * Marker-cluster renderer that groups clusters of more than 10 items into buckets that step by 10,
 * so nearby sizes share one bucket. Clusters of 10 or fewer use the default buckets. Rendering
 * itself is left to the default cluster renderer.
 */
package com.zenraren.aperider.features;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class BaseRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {
    // 最小定位点数
    private static final int MIN_CLUSTER_SIZE = 10;
    // marker单位
    private static final int UNIT_SIZE = 10;

    public BaseRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);

    }

    /**
     * For sizes above 10 the size is rounded down to a multiple of 10: 27 gives 27 - 7 = 20, 11
     * gives 10, and 40 stays 40. A size of exactly 10 is not above MIN_CLUSTER_SIZE, so it uses
     * the default bucket.
     */
    @Override
    protected  int getBucket(Cluster<T> cluster){
        //数量大于10之后 更改marker显示
        return cluster.getSize()>MIN_CLUSTER_SIZE
                ? cluster.getSize()-(cluster.getSize() % UNIT_SIZE) //是10的倍数
                : super.getBucket(cluster);
    }

    /**
     * Only calls the default behaviour, which runs after a cluster's marker has been created.
     */
    @Override
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
        //marker创建后调用
        super.onClusterRendered(cluster, marker);
    }


}
