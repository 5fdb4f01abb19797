package cinnamon.core

/**
 * A thread local whose per-thread holder is created, with the initial value, on the thread's first
 * access. The holder can be kept to read and replace the value without another thread local lookup.
 */
final class LazyThreadLocal[T](initial: () => T) {
  private[this] val local = ThreadLocal.withInitial[LazyThreadLocal.LazyValue[T]](() => new LazyThreadLocal.LazyValue(initial()))

  /** This thread's value. */
  def get: T = local.get.get

  /** This thread's holder. */
  def getLazyValue: LazyThreadLocal.LazyValue[T] = local.get
}

object LazyThreadLocal {
  final class LazyValue[T](private[this] var value: T) {
    def get: T = value
    def set(newValue: T): Unit = value = newValue
  }

  def withInitial[T](initial: () => T): LazyThreadLocal[T] = new LazyThreadLocal(initial)
}
