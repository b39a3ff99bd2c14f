package fi.selbenix.maggio.library.model

/** The app config's tab groups, published through Provider.tabGroupConfigProvider. */
interface TabGroupConfigProvider {
    /** The tab configurations of the group, in the group's order. */
    fun getTabsForGroup(tabGroup: TabGroupConfig): List<TabConfiguration>
}
