/*
 * Wraps each API client call in a suspend function that returns a Result instead of the bare
 * response, so callers must run it in a coroutine and unwrap the Result. Arguments pass through
 * unchanged, with one client call per method.
 */
package com.pelsavia.app.data

// Suspend calls that forward credit spending, support tickets, ticket creation and replies,
// icebreakers and compatibility checks to the API client, each wrapped in the shared
// guarded helper:
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class Repo(
    private val api: ApiClient,
) {
    suspend fun spendCredits(item: String): Result<SpendResponse> =
        guarded { api.spendCredits(item) }

    suspend fun supportTickets(): Result<SupportTicketsResponse> =
        guarded { api.supportTickets() }

    suspend fun createTicket(req: TicketCreateRequest): Result<TicketCreatedResponse> =
        guarded { api.createTicket(req) }

    /**
     * Blank or unknown ticket IDs are not checked here and go straight to the client.
     */
    suspend fun replyTicket(ticketId: String, message: String): Result<TicketReplyResponse> =
        guarded { api.replyTicket(ticketId, message) }

    suspend fun icebreakers(userId: String): Result<IcebreakersResponse> =
        guarded { api.icebreakers(userId) }

    /**
     * The whole list goes in one call, and an empty list is forwarded as is.
     */
    suspend fun compatibility(userIds: List<String>): Result<CompatibilityResponse> =
        guarded { api.compatibility(userIds) }
}
