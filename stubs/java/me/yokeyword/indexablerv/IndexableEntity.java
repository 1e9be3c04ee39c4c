// Stand-in for IndexableRecyclerView (me.yokeyword:indexablerecyclerview, not served by any registry
// here): only the members this app calls.
package me.yokeyword.indexablerv;

/**
 * An item that can be grouped under the first letter of its index field.
 */
public interface IndexableEntity {

    /**
     * Returns the text the item is indexed and sorted by.
     */
    String getFieldIndexBy();

    /**
     * Hands back the index text the layout settled on.
     */
    void setFieldIndexBy(String indexField);

    /**
     * Hands back the spelled-out (pinyin) form of the index text used for sorting.
     */
    void setFieldPinyinIndexBy(String pinyin);
}
