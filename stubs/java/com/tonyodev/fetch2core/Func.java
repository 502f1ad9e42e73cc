// Stand-in for com.tonyodev.fetch2core.Func (Fetch2's core), which no reachable registry serves: a callback
// with one result, called on the main thread.
package com.tonyodev.fetch2core;

import androidx.annotation.NonNull;

public interface Func<R>
{
    void call(@NonNull R result);
}
