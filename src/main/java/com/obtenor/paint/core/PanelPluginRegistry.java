/*
 * Keeps one process-wide list of panel plugins and sends panel events out to it. Text queries stop
 * at the first plugin that answers, while each notification walks the whole list in registration
 * order. The only state is that static list, so every PanelManager that calls in reaches the same
 * plugins. PanelPlugin supplies empty hooks and null answers, so a plugin overrides only the hooks
 * it needs.
 */
package com.obtenor.paint.core;

import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe 插件管理器
 */
public class PanelPluginRegistry {
  /**
   * Shared mutable list, and registering the same plugin twice makes it receive each event twice.
   * Plugins must not register or unregister from inside a callback, because the for-each loops
   * here would then throw ConcurrentModificationException.
   */
  public static List<PanelPlugin> plugins = new ArrayList<>();

  public static void register(PanelPlugin plugin) {
    plugins.add(plugin);
  }

  public static void clear() {
    plugins.clear();
  }

  /**
   * Returns the first non-null answer in registration order, so an earlier plugin shadows later
   * ones. With no plugins, or with none answering, the result is null.
   */
  public static String queryText(PanelManager panelManager, int action) {
    for (PanelPlugin plugin : plugins) {
      String text = plugin.queryText(panelManager, action);
      if (text != null) {
        return text;
      }
    }

    return null;
  }

  /**
   * Uses the same first-answer-wins chain as queryText, but calls each plugin's queryTextLogged
   * and logs the plugin count first.
   */
  public static String queryTextLogged(PanelManager panelManager, int action) {
    XLog.dbg("#### >>> " + plugins.size());

    for (PanelPlugin plugin : plugins) {
      String text = plugin.queryTextLogged(panelManager, action);
      if (text != null) {
        return text;
      }
    }

    return null;
  }

  // 通知有新的text
  public static void notifyText(PanelManager panelManager, String text) {
    for (PanelPlugin plugin : plugins) {
      plugin.onNotify(panelManager, text);
    }
  }

  // 通知text结束
  public static void notifyTextEnd(PanelManager panelManager, String text) {
    for (PanelPlugin plugin : plugins) {
      plugin.onNotifyEnd(panelManager, text);
    }
  }

  public static void notifyTextFlag(PanelManager panelManager, String text, boolean flag) {
    for (PanelPlugin plugin : plugins) {
      plugin.onNotifyFlag(panelManager, text, flag);
    }
  }

  public static void notifyCount(PanelManager panelManager, String action) {
    // Incremented before the loop, so every plugin already sees the new actionMode value.
    panelManager.actionMode++;
    for (PanelPlugin plugin : plugins) {
      plugin.onCount(panelManager, action);
    }
  }

  public static void refreshCurrentPage(PanelManager panelManager) {
    for (PanelPlugin plugin : plugins) {
      plugin.onPageRefresh(panelManager, panelManager.getCurrentPage(), panelManager.getCurrentPageIndex());
    }
  }

  /**
   * Each plugin gets the page change and then an immediate refresh of the current page, and
   * finishes both before the next plugin starts.
   */
  public static void refreshPage(PanelManager panelManager, int pagecount, Page page) {
    for (PanelPlugin plugin : plugins) {
      plugin.onPageChange(panelManager, pagecount, page);
      plugin.onPageRefresh(panelManager, panelManager.getCurrentPage(), panelManager.getCurrentPageIndex());
    }
  }

  public static void refreshPageView(PanelManager panelManager) {
    for (PanelPlugin plugin : plugins) {
      plugin.onPageRefresh(panelManager, panelManager.getCurrentPage(), panelManager.getCurrentPageIndex());
    }
  }

  public static void notifyPanelReady(PanelManager panelManager) {
    for (PanelPlugin plugin : plugins) {
      plugin.onPanelReady(panelManager);
    }
  }

  /**
   * Despite its name this dispatches to onRefresh.
   */
  public static void notifyModeQuery(PanelManager panelManager) {
    for (PanelPlugin plugin : plugins) {
      plugin.onRefresh(panelManager);
    }
  }

  public static void notifyModeChange(PanelManager panelManager) {
    for (PanelPlugin plugin : plugins) {
      plugin.onModeChange(panelManager, panelManager.getWorkMode());
    }
  }

  public static void notifyPanelRelease(PanelManager panelManager) {
    for (PanelPlugin plugin : plugins) {
      plugin.onPanelClosed(panelManager);
    }
  }

  public static void unregister(PanelPlugin plugin) {
    // List.remove drops only the first occurrence, so a plugin registered twice stays registered
    // once.
    plugins.remove(plugin);
  }

  public static void notifyIndexChange(int index) {
    for (PanelPlugin plugin : plugins) {
      plugin.onIndexChange(index);
    }
  }

  /**
   * Base class with no-op hooks. queryText and queryTextLogged return null, so a plugin that does
   * not override them is passed over in the query chain.
   */
  public static class PanelPlugin {

    public String queryText(PanelManager panelManager, int showWord) {
      return null;
    }

    public String queryTextLogged(PanelManager panelManager, int showWord) {
      return null;
    }

    // 通知有新的text
    public void onNotify(PanelManager panelManager, String text) {
    }

    // 通知text结束
    public void onNotifyEnd(PanelManager panelManager, String text) {

    }

    public void onNotifyFlag(PanelManager panelManager, String text, boolean end) {
    }

    public void onPageRefresh(PanelManager panelManager, Page page, int index) {
    }

    public void onCount(PanelManager panelManager, String action) {
    }

    public void onRefresh(PanelManager panelManager) {
    }

    public void onPageChange(PanelManager panelManager, int pagecount, Page pageInfo) {
    }

    public void onPanelReady(PanelManager panelManager) {
    }

    public void onPanelClosed(PanelManager panelManager) {
    }

    public void onIndexChange(int index) {
    }

    public void onModeChange(PanelManager panelManager, PanelManager.WorkMode mode) {
    }
  }

}
