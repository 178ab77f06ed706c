/*
 * A FunPen variant whose only change is the content factory: createContent builds a SteelPen
 * instead of a SteelPen2. The info constructor and both read paths therefore produce SteelPen
 * content.
 */
package com.obtenor.paint.drawable;

import app.paint.steel.PenAttributes;
import app.paint.steel.SteelPen;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.PenInfo;

import java.util.ArrayList;

public class MarkFunPen extends FunPen {
  public MarkFunPen(PanelManager mgr) {
    super(mgr);
  }

  public MarkFunPen(PanelManager mgr, PenInfo info, ArrayList<Action> action) {
    super(mgr, info, action);
  }

  public MarkFunPen() {
    super();
  }

  @Override
  public PenAttributes createContent(PanelManager mgr) {
    return new SteelPen(mgr.getContext(), mgr, penInfo);
  }
}
