// Stand-in for DataFixerUpper: com.mojang.serialization.DataResult.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value, or an error message (with perhaps a partial value). */
public final class DataResult<R> {
    public record Error<R>(String message, Optional<R> partialValue) {
    }

    private final R value;
    private final String message;
    private final R partial;

    private DataResult(R value, String message, R partial) {
        this.value = value;
        this.message = message;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, null); }
    /**
     * The message supplier is called at once here, whereas DataFixerUpper keeps the supplier and
     * builds the message only when it is asked for.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get(), null); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(null, message.get(), partial); }

    public boolean isSuccess() { return message == null; }
    public boolean isError() { return message != null; }
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, Optional.ofNullable(partial))) : Optional.empty();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (isSuccess()) return success(f.apply(value));
        return new DataResult<>(null, message, partial == null ? null : f.apply(partial));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (isSuccess()) return (DataResult<T>) f.apply(value);
        // An error loses its partial value here; DataFixerUpper instead applies f to the partial
        // value and joins both error messages.
        return new DataResult<>(null, message, null);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        return isSuccess() ? this : new DataResult<>(null, f.apply(message), partial);
    }

    public R getOrThrow() {
        if (isSuccess()) return value;
        throw new IllegalStateException(message);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isSuccess()) return value;
        throw exception.apply(message);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isSuccess()) return Optional.ofNullable(value);
        onError.accept(message);
        return Optional.ofNullable(partial);
    }

    public Optional<R> resultOrPartial() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.ofNullable(partial);
    }

    public R orElse(R other) { return isSuccess() ? value : other; }

    public DataResult<R> ifSuccess(Consumer<? super R> action) {
        if (isSuccess()) action.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    @Override
    public String toString() { return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message + "']"; }
}
