/*
 * Base for actions applied to an ActionTarget, each tagged with a fixed group and index.
 */
package engine.action;

import target.ActionTarget;

public abstract class BaseAction
{
  public BaseAction(int group, int index)
  {
    this.group = group;
    this.index = index;
  }

  public abstract void apply(ActionTarget target);

  public final int group;
  public final int index;
}
