package com.brisavan.zigzagapp.greendao;

import android.content.Context;

/**
 * Opens the points database and gives the few operations the screens use. Each helper has its own
 * session, so entities it loads are fresh; close() releases the database.
 */
public class DataBaseHelper {

    private static final String DB_NAME = "zigzag-db";

    private final DaoMaster.DevOpenHelper mOpenHelper;
    private final DaoSession mDaoSession;

    public DataBaseHelper(Context context) {
        mOpenHelper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
        mDaoSession = new DaoMaster(mOpenHelper.getWritableDatabase()).newSession();
    }

    public Point getPointByKey(long key) {
        return mDaoSession.getPointDao().load(key);
    }

    public void insertPoint(Point point) {
        mDaoSession.getPointDao().insertOrReplace(point);
    }

    /**
     * Deletes the point together with its photo rows, which a new point of the same id replaces.
     */
    public void deletePoint(Point point) {
        mDaoSession.getPointPhotoUrlDao().queryBuilder()
                .where(PointPhotoUrlDao.Properties.PointId.eq(point.getId()))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        mDaoSession.getPointDao().delete(point);
    }

    public void insertAdditional(Additional additional) {
        mDaoSession.getAdditionalDao().insert(additional);
    }

    public void insertAdditionalValue(Additional_value value) {
        mDaoSession.getAdditional_valueDao().insert(value);
    }

    public void insertUrl(PointPhotoUrl url) {
        mDaoSession.getPointPhotoUrlDao().insert(url);
    }

    public void close() {
        mOpenHelper.close();
    }
}
