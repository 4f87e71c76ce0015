/* Stand-in for ActiveAndroid's com.activeandroid.Model: a row of the table named by the subclass's @Table. */
package com.activeandroid;

public abstract class Model {
    Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ActiveAndroid.save(this);
        return mId;
    }
}
