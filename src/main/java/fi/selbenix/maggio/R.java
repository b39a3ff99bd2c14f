package fi.selbenix.maggio;

public final class R {
   private R() {
   }

   public static final class bool {
      public static int fullWidthTocView;

      static {
         fullWidthTocView = 2131034121;
      }

      private bool() {
      }
   }

   public static final class color {
      public static int m_window_reader_bg_color;
      public static int maggioTocDefaultBackgroundColor;
      public static int maggio_default_spread_selection_color;

      static {
         m_window_reader_bg_color = 2131099816;
         maggioTocDefaultBackgroundColor = 2131099817;
         maggio_default_spread_selection_color = 2131099818;
      }

      private color() {
      }
   }

   public static final class dimen {
      public static int maggio_reader_navigation_bar_thickness;
      public static int maggio_selected_spread_frame_width;

      static {
         maggio_reader_navigation_bar_thickness = 2131165403;
         maggio_selected_spread_frame_width = 2131165404;
      }

      private dimen() {
      }
   }

   public static final class drawable {
      public static int ic_bookmark_border_white_24dp = 2131230855;
      public static int ic_bookmark_border_white_36dp = 2131230856;
      public static int ic_menu_white_24dp = 2131230867;
      public static int ic_share_white_24dp = 2131230874;
      public static int ic_share_white_36dp = 2131230875;
      public static int maggio_toc_item_background = 2131230893;
      public static int maggio_toc_item_text = 2131230894;
      public static int spread_buttons_background = 2131230918;

      private drawable() {
      }
   }

   public static final class id {
      public static int bookmarkButton = 2131296335;
      public static int maggioReaderIssueContentLayout = 2131296546;
      public static int maggioReaderIssueReadingActivityDrawerLayout = 2131296547;
      public static int maggioReaderIssueTocListView = 2131296548;
      public static int maggioReaderSpreadsPager = 2131296549;
      public static int maggioTocEntryAuthorLabel = 2131296550;
      public static int maggioTocEntryDescriptionLabel = 2131296551;
      public static int maggioTocEntryKickerLabel = 2131296552;
      public static int maggioTocEntryPageNumberLabel = 2131296553;
      public static int maggioTocEntryTitleLabel = 2131296554;
      public static int shareButton = 2131296665;
      public static int show_thumbnail_grid_button = 2131296670;
      public static int thumbnail_grid_toc_button = 2131296724;
      public static int thumbnail_grid_toolbar_title = 2131296725;
      public static int thumbnail_grid_view = 2131296726;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_issue_reading;
      public static int fragment_pages;
      public static int maggio_toc_entry;
      public static int spread_buttons;
      public static int thumbnail_grid_fragment;

      static {
         activity_issue_reading = 2131492892;
         fragment_pages = 2131492917;
         maggio_toc_entry = 2131492962;
         spread_buttons = 2131493014;
         thumbnail_grid_fragment = 2131493029;
      }

      private layout() {
      }
   }

   public static final class string {
      public static int fragment_pages_grid_toc;
      public static int ui_bookmark_description_template;
      public static int ui_error_adding_bookmark;
      public static int ui_error_removing_bookmark;

      static {
         fragment_pages_grid_toc = 2131755077;
         ui_bookmark_description_template = 2131755164;
         ui_error_adding_bookmark = 2131755201;
         ui_error_removing_bookmark = 2131755209;
      }

      private string() {
      }
   }

   public static final class style {
      public static int Theme_Maggio_Reader;

      static {
         Theme_Maggio_Reader = 2131820969;
      }

      private style() {
      }
   }
}
